/*
 * Adapts a FeedProvider to the Operation calls: load passes the context and header-only flag
 * straight to the provider, while getInfo always fails with a RenderException coded
 * info_not_available.
 */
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
		provider.load(ctx, headerOnly);
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new RenderException("info_not_available", "Info is not available for provided feeds.");
	}
}
