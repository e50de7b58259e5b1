package GalviLin;

/**
 * PostgreSQL through a third party's driver class, which is not served: point
 * {@link #setConnectionString(String)} at a served driver class (e.g. org.postgresql.Driver).
 */
public class CDataPostgreSqlDialect extends PostgreSqlDialect {

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.postgresql.PostgreSQLDriver";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new CDataPostgreSqlDialect();
    }
}
