package GalviLin;

/**
 * A column of a table: its position, name, java.sql.Types type and size.
 */
public class ColumnMeta {
    private final int index;
    private final String columnName;
    private final int dataType;
    private final int size;

    public ColumnMeta(int index, String columnName, int dataType, int size) {
        this.index = index;
        this.columnName = columnName;
        this.dataType = dataType;
        this.size = size;
    }

    public String getColumnName() {
        return columnName;
    }
}
