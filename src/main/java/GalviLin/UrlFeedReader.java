package GalviLin;

/**
 * Reads an RSS feed from a url: the channel goes to the context's output node and each item to
 * the context's sink.
 */
public class UrlFeedReader {
	private String url;

	public UrlFeedReader(String url) {
		this.url = url;
	}

	public void read(RenderContext ctx, boolean headerOnly) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
