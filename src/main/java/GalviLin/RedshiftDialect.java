package GalviLin;

/**
 * Amazon Redshift through Amazon's driver: PostgreSQL's SQL with VARCHAR(65535) as its longest
 * text, CHAR up to 4096 bytes, VARBYTE, DECIMAL(38), IDENTITY keys and no sequences.
 */
public class RedshiftDialect extends PostgreSqlDialect {

    @Override
    public String getDriverClassName() {
        return "com.amazon.redshift.jdbc.Driver";
    }

    @Override
    public String getTextType() {
        return "VARCHAR(65535)";
    }

    @Override
    public String getBlobType() {
        return "VARBYTE";
    }

    @Override
    protected int getMaxPrecision() {
        return 38;
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        return repeating ? 65535 : 4096;
    }

    @Override
    public String getAutoIncrementKey() {
        return " INTEGER IDENTITY(1,1) PRIMARY KEY ";
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    protected SqlDialect copyDialect() {
        return new RedshiftDialect();
    }
}
