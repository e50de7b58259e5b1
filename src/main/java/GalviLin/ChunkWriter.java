package GalviLin;

/**
 * Reads a cached feed given chunk by chunk and pushes its items to the context.
 */
public class ChunkWriter {
	private RenderContext context;

	public ChunkWriter(RenderContext context) {
		this.context = context;
	}

	public void write(String chunk) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
