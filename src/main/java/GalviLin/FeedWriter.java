package GalviLin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a feed as RSS to a stream: the header node first, then each item added, then the end of
 * the document on finish. The items are written as RssRenderer writes them, so ChunkWriter can
 * read the feed back.
 */
public class FeedWriter implements RowSink {
	public DataNode header;
	public OutputStream stream;
	private boolean started = false;

	@Override
	public void addItem(RenderContext ctx, DataNode item) throws RenderException {
		write(RssRenderer.itemText(item));
	}

	public void addError(RenderContext ctx, RenderException error) {
		write(RssRenderer.errorText(error));
	}

	public void finish(RenderContext ctx) {
		write("</channel>\n</rss>\n");
	}

	private void write(String text) {
		try {
			if (!started) {
				started = true;
				stream.write(ByteUtils.toBytes(RssRenderer.feedStart(header == null ? new DataNode() : header)));
			}
			stream.write(ByteUtils.toBytes(text));
		} catch (IOException ex) {
			throw new RenderException("rsb:cache", "Unable to write the feed: " + CodedException.messageOf(ex));
		}
	}
}
