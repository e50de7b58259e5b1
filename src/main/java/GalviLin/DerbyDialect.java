package GalviLin;

/**
 * Apache Derby, embedded (network clients use the same dialect): unquoted names fold to upper
 * case, decimals hold at most 31 digits.
 */
public class DerbyDialect extends GenericDialect {

    public DerbyDialect() {
        super("org.apache.derby.jdbc.EmbeddedDriver");
    }

    @Override
    public boolean isUpperCase() {
        return true;
    }

    @Override
    protected int getMaxPrecision() {
        return 31;
    }

    /**
     * Counts the tables of that name in Derby's catalog. Bind the table name, then the schema
     * when one is given.
     */
    @Override
    public String buildSearchQuery(String schema, String tableName) throws Exception {
        return "SELECT COUNT(*) FROM SYS.SYSTABLES t JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID"
                + " WHERE t.TABLENAME = ?" + (RsbUtils.isEmpty(schema) ? "" : " AND s.SCHEMANAME = ?");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new DerbyDialect();
    }
}
