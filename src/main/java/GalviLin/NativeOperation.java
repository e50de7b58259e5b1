package GalviLin;

/**
 * An http(s) feed or service, for the native caller (ConnectorRuntime.useNativeJavaCaller).
 */
public class NativeOperation implements Operation {
	private String url;
	private String suffix = "";

	public NativeOperation(String url) {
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
