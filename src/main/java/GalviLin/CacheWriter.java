package GalviLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the output of a script into a cache while it goes to the client; commit stores the
 * copy under the spec's file or key. A cache tag makes it the context's output stream.
 */
public class CacheWriter extends OutputStream {
	private OutputStream output;
	private CacheFileSpec spec;
	private RenderContext context;
	private ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public CacheWriter(OutputStream output, CacheFileSpec spec, RenderContext context) {
		this.output = output;
		this.spec = spec;
		this.context = context;
	}

	@Override
	public void write(int b) throws IOException {
		output.write(b);
		copy.write(b);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		output.write(data, offset, length);
		copy.write(data, offset, length);
	}

	@Override
	public void flush() throws IOException {
		output.flush();
	}

	/**
	 * Stores what was written so far.
	 */
	public void commit() throws IOException {
		spec.store(copy.toByteArray());
	}
}
