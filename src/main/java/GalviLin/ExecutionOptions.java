package GalviLin;

/**
 * Options a host passes with a request to ConnectorRuntime.createRequest.
 */
public class ExecutionOptions {
	/** push emits a copy of an item= item and empties the original. */
	public boolean copyItems;
	/** The session or authentication token of the request; a call with authtoken sets it while it runs. */
	public String authToken;
}
