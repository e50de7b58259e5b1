package GalviLin;

/**
 * Where a running script reports failures it does not pass on: the standard error stream.
 */
public class RenderLogger {

	/**
	 * A message of the level (1 error, 2 warning, 3 info) from the named source.
	 */
	public void log(int level, String source, String message) {
		System.err.println("[" + source + "] " + message);
	}

	public void error(String message, Throwable cause) {
		System.err.println(message);
		if (cause != null) {
			cause.printStackTrace();
		}
	}
}
