package GalviLin;

/**
 * A column of a cursor's rows: its index, name and java.sql.Types code.
 */
public class ColumnMeta {
	private final int index;
	private final String columnName;
	private final int type;

	public ColumnMeta(int index, String columnName, int type) {
		this.index = index;
		this.columnName = columnName;
		this.type = type;
	}

	/** The index Cursor.getObject reads the column at. */
	public int getIndex() {
		return index;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getType() {
		return type;
	}
}
