package GalviLin;

/**
 * SQLite through the xerial driver: type names only give a column its affinity, text may be as
 * long as a value (10^9 bytes by default), REAL holds 15 significant digits.
 */
public class SqliteDialect extends GenericDialect {

    public SqliteDialect() {
        super("org.sqlite.JDBC");
    }

    @Override
    public String getTextType() {
        return "TEXT";
    }

    @Override
    public String getDateType() {
        return "DATETIME";
    }

    @Override
    protected int getMaxPrecision() {
        return 15;
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        return 1000000000;
    }

    @Override
    public String getAutoIncrementKey() {
        return " INTEGER PRIMARY KEY AUTOINCREMENT ";
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    /**
     * Counts the tables of that name in sqlite_master; bind the table name.
     */
    @Override
    public String buildSearchQuery(String schema, String tableName) throws Exception {
        return "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new SqliteDialect();
    }
}
