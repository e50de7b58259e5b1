package GalviLin;

/**
 * Binds a registered operation entry to a context.
 */
public class BasicOperation {

	/**
	 * Binds the operation the libraries hold for a template path (mask) to the render that asked
	 * for it: a script is parsed again with its relative paths starting from the render's base
	 * directory (type), as a template opened from its path is; other entries stay as they are.
	 */
	public static void bind(RenderContext ctx, OperationEntry entry, String type, String mask) throws RenderException {
		if (entry instanceof ScriptOperation) {
			((ScriptOperation) entry).reload(type);
		}
	}
}
