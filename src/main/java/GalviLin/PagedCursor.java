package GalviLin;

/**
 * One page of a bookmarkable cursor: at most the page size of rows, starting at the statement's
 * offset.
 */
public class PagedCursor implements Cursor {
	private DataConnection owner;
	private DbConnection connection;
	private SqlStatement statement;
	private BookmarkableCursor rows;
	private int pageSize = -1;
	private int read = -1;

	public PagedCursor(DbConnection connection, SqlStatement statement, BookmarkableCursor rows) {
		this.connection = connection;
		this.statement = statement;
		this.rows = rows;
	}

	/**
	 * The most rows of the page; negative: no limit.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean next() throws Exception {
		if (read == -1) {
			rows.setPosition(statement.getOffset());
			read = 0;
		}
		if (pageSize >= 0 && read >= pageSize) {
			return false;
		}
		read++;
		return rows.next();
	}

	public Object getObject(int index) throws Exception {
		return rows.getObject(index);
	}

	public ColumnMeta[] getColumnInfo() {
		return rows.getColumnInfo();
	}

	public void close() throws Exception {
		rows.close();
	}

	public void attach(DataConnection owner) {
		this.owner = owner;
	}
}
