package GalviLin;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Runs the scripts of a connection's script folder (its Location setting) as local procedures.
 */
public class ScriptEngine {
	private DbConnection connection;

	/**
	 * Every caller passes null for the second argument; it is not read.
	 */
	public ScriptEngine(DbConnection connection, Object unused) {
		this.connection = connection;
	}

	/**
	 * The parsed script of the file name in the folder, or null when there is no such file.
	 * Every caller passes 2 for the mode; it is not read.
	 */
	public ScriptOperation load(String fileName, int mode) {
		String folder = connection.getProperty("Location");
		File file = new File(folder == null ? "." : folder, fileName);
		if (!file.isFile()) {
			return null;
		}
		ScriptOperation script = new ScriptOperation(file.getPath());
		script.load();
		return script;
	}

	/**
	 * A context whose inputs are the values and whose output goes to out.
	 */
	public RenderContext createContext(Hashtable inputs, OutputStream out) throws OperationException {
		ConnectorRuntime runtime = new ConnectorRuntime(null, connection.getProperty("Location"));
		Request request = runtime.createRequest(new FormatDispatcher((RowCollector) null), out, null, new ExecutionOptions(), 8);
		ConnectorRuntime.bindInput(request, inputs);
		return ((ServerRequest) request).getRenderContext();
	}

	public void run(RenderContext context, ScriptOperation script) {
		script.run(context);
	}
}
