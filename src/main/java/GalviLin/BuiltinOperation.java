package GalviLin;

/**
 * An operation built into the server (the formatter lister, get-info, the metadata operations,
 * the OData service): it describes itself with an info block and serves a request by emitting
 * rows. As a resource it runs with the calling context's request.
 */
public abstract class BuiltinOperation implements Operation {

	/**
	 * The operation's info block: its description, inputs and outputs.
	 */
	public abstract String getInfo();

	/**
	 * Serves the request: reads its parameters and emits rows to it.
	 */
	public abstract void execute(Request request) throws RenderException;

	public void setSuffix(String suffix) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}

	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
