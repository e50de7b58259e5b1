package GalviLin;

import java.io.OutputStream;

/**
 * Writes a feed as RSS to a stream: the header node first, then each item added, then the end of
 * the document on finish.
 */
public class FeedWriter implements RowSink {
	public DataNode header;
	public OutputStream stream;

	@Override
	public void addItem(RenderContext ctx, DataNode item) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void addError(RenderContext ctx, RenderException error) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void finish(RenderContext ctx) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
