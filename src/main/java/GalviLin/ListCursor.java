package GalviLin;

import java.util.List;

/**
 * Rows given as a list of Property rows; a value is read by its column's name.
 */
public class ListCursor implements Cursor {
	private ColumnInfo[] columns;
	private List rows;
	private int position = -1;

	/**
	 * The options are the query's cursor options; a list in memory needs none of them.
	 */
	public ListCursor(ColumnInfo[] columns, List rows, Object cursorOptions) {
		this.columns = columns;
		this.rows = rows;
	}

	public boolean next() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	public Object getObject(int index) {
		return ((Property) rows.get(position)).get(columns[index].name);
	}

	public ColumnInfo[] getColumnInfo() {
		return columns;
	}

	public void close() {
	}
}
