package GalviLin;

/**
 * PostgreSQL through its own driver: unquoted names fold to lower case, TEXT and BYTEA, numerics
 * of up to 1000 digits, VARCHAR up to 10485760 characters.
 */
public class PostgreSqlDialect extends GenericDialect {

    public PostgreSqlDialect() {
        super("org.postgresql.Driver");
    }

    @Override
    public boolean isLowerCase() {
        return true;
    }

    @Override
    public String getTextType() {
        return "TEXT";
    }

    @Override
    public String getBlobType() {
        return "BYTEA";
    }

    @Override
    protected int getMaxPrecision() {
        return 1000;
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        return 10485760;
    }

    @Override
    protected SqlDialect copyDialect() {
        return new PostgreSqlDialect();
    }
}
