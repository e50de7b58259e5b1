package GalviLin;

/**
 * The current row of a result.
 */
public interface Cursor {
	/** The value of the column at the index (ColumnMeta.getIndex); null for SQL NULL. */
	Object getObject(int index) throws Exception;
}
