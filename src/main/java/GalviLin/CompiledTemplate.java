package GalviLin;

import java.io.File;
import java.util.Hashtable;

/**
 * A template compiled ahead of time (template://, compiled:// and .xlsx templates): the template
 * file at the path is parsed once into its keyword tree, which every later render of the same
 * unchanged file reuses; relative paths in it start from the base directory.
 */
public class CompiledTemplate implements OperationEntry {
	/** The compiled templates by path and base directory: their file's time and the parsed script. */
	private static final Hashtable compiled = new Hashtable();
	private String path;
	private String baseDirectory;
	private ScriptOperation script;

	public CompiledTemplate(String path, String baseDirectory) {
		this.path = path;
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Takes the compiled template of the file, compiling it when there is none or the file has
	 * changed since. A missing file throws a RenderException with the code NOT_FOUND.
	 */
	public void load() {
		String key = path + "|" + baseDirectory;
		long modified = new File(path).lastModified();
		synchronized (compiled) {
			Object[] entry = (Object[]) compiled.get(key);
			if (entry == null || ((Long) entry[0]).longValue() != modified) {
				ScriptOperation parsed = new ScriptOperation(path, baseDirectory);
				parsed.load();
				entry = new Object[] { Long.valueOf(modified), parsed };
				compiled.put(key, entry);
			}
			script = (ScriptOperation) entry[1];
		}
	}

	@Override
	public String getId() {
		return path;
	}

	@Override
	public void run(RenderContext context) {
		script.run(context);
	}
}
