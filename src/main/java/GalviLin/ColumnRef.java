package GalviLin;

/**
 * A reference to a column by its name, optionally qualified by its table's name.
 */
public class ColumnRef extends Type {

    private final String tableName;
    private final String columnName;

    public ColumnRef(String columnName) {
        this(null, columnName);
    }

    public ColumnRef(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /** The table's name or alias; null when the reference is not qualified. */
    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
