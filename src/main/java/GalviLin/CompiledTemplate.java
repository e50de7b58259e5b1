package GalviLin;

/**
 * A template compiled ahead of time (template://, compiled:// and .xlsx templates): the class or
 * workbook at the path, with the base directory its relative paths start from.
 */
public class CompiledTemplate implements OperationEntry {
	private String path;
	private String baseDirectory;

	public CompiledTemplate(String path, String baseDirectory) {
		this.path = path;
		this.baseDirectory = baseDirectory;
	}

	public void load() {
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public String getId() {
		return path;
	}

	@Override
	public void run(RenderContext context) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
