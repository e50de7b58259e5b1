package GalviLin;

/**
 * A connection to a data source.
 */
public interface Connection2 {

	/**
	 * The catalog the connection works in, or null.
	 */
	String getCatalog();
}
