package GalviLin;

/**
 * A reference to a column by its name.
 */
public class ColumnRef extends Type {

    private final String columnName;

    public ColumnRef(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
