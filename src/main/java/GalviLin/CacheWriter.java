package GalviLin;

import java.io.OutputStream;

/**
 * Copies the output of a script into a cache while it goes to the client; commit stores the
 * copy under the spec's file or key.
 */
public class CacheWriter {
	private OutputStream output;
	private CacheFileSpec spec;
	private RenderContext context;

	public CacheWriter(OutputStream output, CacheFileSpec spec, RenderContext context) {
		this.output = output;
		this.spec = spec;
		this.context = context;
	}

	public void commit() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
