package GalviLin;

import java.util.Vector;

/**
 * Rows held in memory: given as a table, or copied from another cursor by init.
 */
public class MemoryCursor implements BookmarkableCursor {
	private DataConnection owner;
	private DbConnection connection;
	private ColumnMeta[] columns;
	private Vector<Vector> rows;
	private Cursor source;
	private int max;
	private int position = -1;

	/**
	 * The first max rows of the source (all of them when max is negative), read by init.
	 */
	public MemoryCursor(DbConnection connection, Cursor source, int max) {
		this.connection = connection;
		this.source = source;
		this.max = max;
	}

	/**
	 * The rows of data, each a Vector of the values of the columns.
	 */
	public MemoryCursor(DbConnection connection, ColumnMeta[] columns, Vector<Vector> data) {
		this.connection = connection;
		this.columns = columns;
		this.rows = data;
	}

	/**
	 * Copies the source's rows, then closes it; places the cursor before the first row.
	 */
	public void init() throws Exception {
		if (source != null) {
			columns = source.getColumnInfo();
			rows = new Vector<Vector>();
			while ((max < 0 || rows.size() < max) && source.next()) {
				Vector row = new Vector();
				for (int i = 0; i < columns.length; i++) {
					row.add(source.getObject(i));
				}
				rows.add(row);
			}
			source.close();
			source = null;
		}
		position = -1;
	}

	public boolean next() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	public Object getObject(int index) {
		return rows.get(position).get(index);
	}

	public ColumnMeta[] getColumnInfo() {
		return columns;
	}

	public void setPosition(int row) {
		position = Math.min(row, rows.size()) - 1;
	}

	public void close() {
	}

	public void attach(DataConnection owner) {
		this.owner = owner;
	}
}
