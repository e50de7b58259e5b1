package GalviLin;

/**
 * Binds a registered operation entry to a context.
 */
public class BasicOperation {

	public static void bind(RenderContext ctx, OperationEntry entry, String type, String mask) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
