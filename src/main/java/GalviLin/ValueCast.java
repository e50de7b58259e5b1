package GalviLin;

/**
 * Turns a column's value into the form it is written in.
 */
public interface ValueCast {
	/** The value as the column (its date format, time zone ...) asks; null stays null. */
	Object cast(Object value, ColumnInfo column) throws Exception;
}
