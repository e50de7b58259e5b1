/*
 * Checked exception offering a no-argument constructor and a message-only constructor.
 */
package GalviLin;

public class QueryException extends Exception {
	public QueryException()
	{
	}
	
	public QueryException(String message)
	{
		super(message);
	}
}
