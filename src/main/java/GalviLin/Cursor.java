package GalviLin;

/**
 * Rows of a result read one after the other: next moves to the following row, getObject reads a
 * value of the current row by its 0-based column index.
 */
public interface Cursor {

	/**
	 * Moves to the next row; false when there is none.
	 */
	boolean next() throws Exception;

	/**
	 * The value of the current row at the 0-based column index.
	 */
	Object getObject(int index) throws Exception;

	/**
	 * The columns of the rows, in index order.
	 */
	ColumnMeta[] getColumnInfo();

	void close() throws Exception;

	/**
	 * Ties the cursor to the connection that hands it out (an OAuthConnection handing out its
	 * delegate's cursor).
	 */
	void attach(DataConnection owner);
}
