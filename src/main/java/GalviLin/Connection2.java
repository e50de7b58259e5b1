package GalviLin;

/**
 * A connection to a data source.
 */
public interface Connection2 {

	/**
	 * The catalog the connection works in, or null.
	 */
	String getCatalog();

	/**
	 * Runs the query with the values of its parameters (null: none), giving up after the
	 * seconds of the timeout (0: no limit); the rows it returns.
	 */
	Cursor execute(StatementText query, Params params, int queryTimeout) throws Exception;
}
