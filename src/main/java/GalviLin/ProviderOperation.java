package GalviLin;

/**
 * The operation that reads the items of a FeedProvider.
 */
public class ProviderOperation implements Operation {
	private FeedProvider provider;
	private String suffix = "";

	public ProviderOperation(FeedProvider provider) {
		this.provider = provider;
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
