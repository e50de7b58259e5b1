package GalviLin;

/**
 * A feed read from a file:// url.
 */
public class FileOperation implements Operation {
	private String url;
	private String suffix = "";

	public FileOperation(String url) {
		this.url = url;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Reads the feed file's items into the context (UrlFeedReader); the suffix is not read.
	 */
	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		new UrlFeedReader(url).read(ctx, headerOnly);
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new RenderException("info_not_available", "Info is not available for feeds.");
	}
}
