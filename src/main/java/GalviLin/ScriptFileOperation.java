package GalviLin;

/**
 * An operation named by a url that has no known scheme or script extension.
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
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
