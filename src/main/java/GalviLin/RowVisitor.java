package GalviLin;

/**
 * The view an operation has of the request it serves: its parameters, the output row it fills,
 * the services of the server, and calls to other operations.
 */
public interface RowVisitor {

	/**
	 * The value of the request's input parameter, or null.
	 */
	String getParam(String name) throws RenderException;

	/**
	 * Sets a value of the current output row.
	 */
	void setOutput(String name, String value) throws RenderException;

	/**
	 * Emits the current output row and starts a new one.
	 */
	void pushRow() throws RenderException;

	/**
	 * A new, empty row for the parameters of invoke.
	 */
	Property newResult();

	/**
	 * Runs the named operation with the parameters and returns the rows it emitted.
	 */
	Property[] invoke(String operation, Property params) throws RenderException;

	/**
	 * The server service of that name ("log.service", "file.service", ...), or null.
	 */
	Object getService(String name);

	/**
	 * Makes the object the service of that name for this request.
	 */
	void register(String name, Object service);
}
