package GalviLin;

/**
 * Turns the text values of a source's column into values of the type a result asks for.
 */
public class BaseFormatter {
	protected final ValueSource source;
	/** The column being formatted. */
	protected final ColumnMeta column;

	public BaseFormatter(ValueSource source, ColumnMeta column) {
		this.source = source;
		this.column = column;
	}

	/** The value read as the target java.sql.Types type. */
	public Object getValue(String value, int columnIndex, int targetDataType) throws OperationException {
		return source.read(value, targetDataType, columnIndex);
	}
}
