package GalviLin;

import java.sql.Types;
import java.util.List;

/**
 * Rows given as a list of Property rows; a value is the text the row holds under its column's
 * name.
 */
public class ListCursor implements Cursor {
	private DataConnection owner;
	private ColumnMeta[] columns;
	private List rows;
	private int position = -1;

	/**
	 * The options are the query's cursor options; a list in memory needs none of them.
	 */
	public ListCursor(ColumnInfo[] columns, List rows, int cursorOptions) {
		this.columns = new ColumnMeta[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columns[i] = new ColumnMeta(i, columns[i].name, Types.VARCHAR, 0);
		}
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

	public ColumnMeta[] getColumnInfo() {
		return columns;
	}

	public void close() {
	}

	public void attach(DataConnection owner) {
		this.owner = owner;
	}
}
