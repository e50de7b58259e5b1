package GalviLin;

/**
 * A column of a table: its position, name, java.sql.Types type and size. The position is the
 * 0-based index of its value in a row.
 */
public class ColumnMeta extends ColumnInfo {
    private final int index;
    private final int sqlType;
    private final int size;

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
}
