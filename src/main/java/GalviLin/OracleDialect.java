package GalviLin;

/**
 * Oracle: unquoted names fold to upper case, NUMBER and VARCHAR2 (4000 bytes; CHAR 2000).
 */
public class OracleDialect extends GenericDialect {

    public OracleDialect() {
        this("oracle.jdbc.OracleDriver");
    }

    public OracleDialect(String driverClassName) {
        super(driverClassName);
    }

    @Override
    public boolean isUpperCase() {
        return true;
    }

    @Override
    public String getBooleanType() {
        return "NUMBER(1)";
    }

    @Override
    public String getIntegerType() {
        return "NUMBER(10)";
    }

    @Override
    public String getVarcharType() {
        return "VARCHAR2";
    }

    @Override
    public String getNumericType() {
        return "NUMBER";
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        return repeating ? 4000 : 2000;
    }

    /**
     * Counts the tables of that name in ALL_TABLES. Bind the table name, then the owner (schema)
     * when one is given.
     */
    @Override
    public String buildSearchQuery(String schema, String tableName) throws Exception {
        return "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = ?"
                + (RsbUtils.isEmpty(schema) ? "" : " AND OWNER = ?");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new OracleDialect(getDriverClassName());
    }
}
