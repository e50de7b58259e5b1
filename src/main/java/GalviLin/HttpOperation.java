package GalviLin;

/**
 * An http(s) feed or service.
 */
public class HttpOperation implements Operation {
	private String url;
	private String suffix = "";

	public HttpOperation(String url) {
		this.url = url;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Fetches the url with its query and reads the feed's items into the context (UrlFeedReader).
	 */
	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		new UrlFeedReader(url + suffix).read(ctx, headerOnly);
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new RenderException("info_not_available", "Info is not available for feeds.");
	}
}
