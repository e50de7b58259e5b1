package GalviLin;

/**
 * IBM DB2 through the JCC driver: unquoted names fold to upper case, decimals hold at most 31
 * digits.
 */
public class Db2Dialect extends GenericDialect {

    public Db2Dialect() {
        super("com.ibm.db2.jcc.DB2Driver");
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
     * Counts the tables of that name in SYSCAT. Bind the table name, then the schema when one is
     * given.
     */
    @Override
    public String buildSearchQuery(String schema, String tableName) throws Exception {
        return "SELECT COUNT(*) FROM SYSCAT.TABLES WHERE TABNAME = ?"
                + (RsbUtils.isEmpty(schema) ? "" : " AND TABSCHEMA = ?");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new Db2Dialect();
    }
}
