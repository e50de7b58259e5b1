package GalviLin;

/**
 * A script resource run under a context whose output flags are secure. It runs as a
 * PlainOperation does; the secure flags stay with the context it runs in.
 */
public class ProtectedOperation extends PlainOperation {

	public ProtectedOperation(RenderContext ctx, String path) {
		super(ctx, path);
	}

	public ProtectedOperation(RenderContext ctx, String path, String type) {
		super(ctx, path, type);
	}
}
