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

	private String suffix = "";

	/**
	 * The query of the url that named the operation ("?name=x"): its values become inputs.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Runs the operation with the calling context's request: the query of the url and the
	 * defaults of the info block go into its inputs, and the rows it emits go where the context
	 * sends items (the call running it, or the output format). With headerOnly, only the inputs
	 * and the feed's header are set.
	 */
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		DataNode input = ctx.getRequestData();
		RsbUtils.stripQueryParams(suffix, input);
		input.copyFrom(getInfo(ctx).buildResultItem(input, ctx), false);
		if (!headerOnly) {
			execute(ctx.getServerRequest());
		}
	}

	/**
	 * The info block parsed.
	 */
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		OperationInfo info = new OperationInfo(null, getClass().getSimpleName());
		info.loadFromFile(getInfo());
		return info;
	}
}
