package GalviLin;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A script resource: a script file (or source held by the context) that is parsed and run in the
 * calling context. The type is the folder the script's relative paths start from, or, for
 * compiled://, template:// and .xlsx urls, the base path of the call.
 */
public class PlainOperation implements Operation {
	/** The code of the RenderException thrown when the script does not exist. */
	public static final String NOT_FOUND = "rsb:file_not_found";

	private RenderContext context;
	private String path;
	private String type;
	private String suffix = "";

	public PlainOperation(RenderContext ctx, String path) {
		this(ctx, path, null);
	}

	public PlainOperation(RenderContext ctx, String path, String type) {
		this.context = ctx;
		this.path = path;
		this.type = type;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * The query of the url goes into the context's input; then the script is read, parsed and
	 * run. A missing script throws a RenderException with the code NOT_FOUND.
	 */
	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		String file = RsbUtils.stripQueryParams(path + suffix, ctx.getRequestData());
		if (file.indexOf("://") != -1 || file.toLowerCase().endsWith(".xlsx")) {
			loadResource(ctx, file);
			return;
		}
		ScriptOperation script = RsbUtils.openScriptItem(ctx, file,
				type != null ? type : RsbUtils.parentPathOf(file));
		if (script == null) {
			throw new RenderException(NOT_FOUND, "The script '" + file + "' was not found.");
		}
		script.run(ctx);
	}

	/**
	 * Runs a database:// script (the source the database operation gives for the name), a
	 * resource:// script (a class-path resource), or one of the kinds loadTemplate runs.
	 */
	private void loadResource(RenderContext ctx, String url) throws RenderException {
		String lower = url.toLowerCase();
		String code = null;
		if (lower.startsWith("database://")) {
			code = RsbUtils.executeDatabaseScript(ctx, url.substring("database://".length()));
		} else if (lower.startsWith("resource://")) {
			code = ResourceRegistry.getInstance().lookup(url.substring("resource://".length()));
		} else {
			loadTemplate(ctx, url);
			return;
		}
		if (code == null) {
			throw new RenderException(NOT_FOUND, "The script '" + url + "' was not found.");
		}
		ScriptOperation script = new ScriptOperation(null);
		script.initialize(type != null ? type : ctx.flags.basePath, url, code, null, null);
		script.run(ctx);
	}

	/**
	 * Runs a jar://, compiled:// or template:// resource, or an .xlsx template.
	 */
	private void loadTemplate(RenderContext ctx, String url) throws RenderException {
		String base = type != null ? type : ctx.flags.basePath;
		String lower = url.toLowerCase();
		if (lower.startsWith("jar://")) {
			// jar://file.jar!/entry.rsb: the script is the entry of the jar file.
			String spec = url.substring("jar://".length());
			int bang = spec.indexOf("!/");
			String code = null;
			if (bang != -1) {
				try {
					JarFile jar = new JarFile(RsbUtils.resolvePath(ctx, base, spec.substring(0, bang)));
					try {
						JarEntry entry = jar.getJarEntry(spec.substring(bang + 2));
						code = entry == null ? null : new String(jar.getInputStream(entry).readAllBytes(), "UTF-8");
					} finally {
						jar.close();
					}
				} catch (IOException ex) {
					code = null;
				}
			}
			if (code == null) {
				throw new RenderException(NOT_FOUND, "The script '" + url + "' was not found.");
			}
			ScriptOperation script = new ScriptOperation(null);
			script.initialize(base, url, code, null, null);
			script.run(ctx);
			return;
		}
		String file = url;
		if (lower.startsWith("compiled://") || lower.startsWith("template://")) {
			file = url.substring("compiled://".length());
		}
		CompiledTemplate template = new CompiledTemplate(RsbUtils.resolvePath(ctx, base, file), base);
		template.load();
		template.run(ctx);
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		ScriptOperation script = RsbUtils.openScriptItem(ctx, path, type != null ? type : RsbUtils.parentPathOf(path));
		if (script == null) {
			throw new RenderException(NOT_FOUND, "The script '" + path + "' was not found.");
		}
		return script.entry.getInfo();
	}
}
