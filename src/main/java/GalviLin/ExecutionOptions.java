package GalviLin;

import java.util.Vector;

/**
 * Options a host passes with a request to ConnectorRuntime.createRequest.
 */
public class ExecutionOptions {
	/** push emits a copy of an item= item and empties the original. */
	public boolean copyItems;
	/** The session or authentication token of the request; a call with authtoken sets it while it runs. */
	public String authToken;
	/** The emitted items are handed on as they are, not copied. */
	public boolean passThrough;
	/** Names of the context's shared objects that a background run of an operation gets too. */
	public Vector sharedNames = new Vector();

	/**
	 * A copy for a context derived from the one holding these options.
	 */
	public static ExecutionOptions copy(ExecutionOptions options) {
		ExecutionOptions copy = new ExecutionOptions();
		if (options != null) {
			copy.copyItems = options.copyItems;
			copy.authToken = options.authToken;
			copy.passThrough = options.passThrough;
			copy.sharedNames = (Vector) options.sharedNames.clone();
		}
		return copy;
	}
}
