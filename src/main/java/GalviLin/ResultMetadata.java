package GalviLin;

/**
 * What a result is made of: its columns.
 */
public class ResultMetadata {
	private ColumnMeta[] columns;

	public ResultMetadata(ColumnMeta[] columns) {
		this.columns = columns;
	}

	public ColumnMeta[] getColumns() {
		return columns;
	}
}
