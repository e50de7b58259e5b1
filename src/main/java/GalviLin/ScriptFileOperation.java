package GalviLin;

/**
 * An operation named by a url that has no known scheme or script extension: a name the
 * request's imports resolve, else an operation of the runtime's libraries (a built-in operation
 * or a script of the application folder). The url's query becomes the operation's inputs.
 */
public class ScriptFileOperation implements Operation {
	private String url;
	private String suffix = "";

	public ScriptFileOperation(String url) {
		this.url = url;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		resolve(ctx).load(ctx, headerOnly);
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		return resolve(ctx).getInfo(ctx);
	}

	/**
	 * The operation the url names, its query set as its suffix; a name nothing resolves throws a
	 * RenderException with the code PlainOperation.NOT_FOUND.
	 */
	private Operation resolve(RenderContext ctx) throws RenderException {
		String full = url + suffix;
		int query = full.indexOf('?');
		String name = query == -1 ? full : full.substring(0, query);
		ResolvedObject found = ctx.resolver == null ? null : ctx.resolver.resolve(name, 5);
		if (found == null) {
			found = ctx.getOperations().lookup(name, 5);
		}
		if (found == null) {
			throw new RenderException(PlainOperation.NOT_FOUND, "The operation '" + name + "' was not found.");
		}
		Operation operation = found.getOperation();
		operation.setSuffix(query == -1 ? "" : full.substring(query));
		return operation;
	}
}
