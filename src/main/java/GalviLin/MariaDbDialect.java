package GalviLin;

/**
 * MariaDB through its own driver: MySQL's SQL, with sequences (since 10.3).
 */
public class MariaDbDialect extends MySQLDialect {

    @Override
    public String getDriverClassName() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    public boolean supportsSequences() {
        return true;
    }

    @Override
    protected SqlDialect copyDialect() {
        return new MariaDbDialect();
    }
}
