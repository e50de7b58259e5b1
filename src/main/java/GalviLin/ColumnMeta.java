package GalviLin;

/**
 * A column of a table: its position, name, java.sql.Types type and size. The position is the
 * 0-based index of its value in a row.
 */
public class ColumnMeta extends ColumnInfo {
    private final int index;
    private final int sqlType;
    private final int size;
    /** The catalog, schema and table of a table's column (DbConnection.getColumns); null otherwise. */
    public String catalogName;
    public String schemaName;
    public String tableName;

    public ColumnMeta(int index, String columnName, int sqlType, int size) {
        this.index = index;
        this.name = columnName;
        this.sqlType = sqlType;
        this.size = size;
    }

    public String getColumnName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The java.sql.Types type of the column.
     */
    public int getSubType() {
        return sqlType;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Whether the column is in the table's primary key.
     */
    public boolean isPrimaryKey() {
        return isKey;
    }
}
