package GalviLin;

/**
 * A resource that a script calls or the server runs (a script file, a feed, a saved feed ...),
 * as returned by RsbUtils.resolveResource.
 */
public interface Operation {

	/**
	 * Text appended to the resource's url before it is loaded.
	 */
	void setSuffix(String suffix);

	/**
	 * Runs the resource in the context: its output goes to the context's output and its items to
	 * the context's current sink.
	 */
	void load(RenderContext ctx, boolean headerOnly) throws RenderException;

	OperationInfo getInfo(RenderContext ctx) throws RenderException;
}
