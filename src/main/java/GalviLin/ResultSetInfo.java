package GalviLin;

/**
 * A result set a procedure returns: its columns.
 */
public class ResultSetInfo {
	private ColumnMeta[] columns;

	public ResultSetInfo(ColumnMeta[] columns) {
		this.columns = columns;
	}

	public ColumnMeta[] getColumns() {
		return columns;
	}
}
