package GalviLin;

/**
 * Reads the text values of a data source's columns as typed values.
 */
public interface ValueSource {
	/** The text of the column at columnIndex as a value of the java.sql.Types type; null stays null. */
	Object read(String value, int dataType, int columnIndex) throws OperationException;
}
