package GalviLin;

/**
 * A script resource run under a context whose output flags are secure.
 */
public class ProtectedOperation implements Operation {
	private RenderContext context;
	private String path;
	private String type;
	private String suffix = "";

	public ProtectedOperation(RenderContext ctx, String path) {
		this(ctx, path, null);
	}

	public ProtectedOperation(RenderContext ctx, String path, String type) {
		this.context = ctx;
		this.path = path;
		this.type = type;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
