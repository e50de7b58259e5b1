package GalviLin;

/**
 * Where a running script reports failures it does not pass on: the standard error stream.
 */
public class RenderLogger {

	public void error(String message, Throwable cause) {
		System.err.println(message);
		if (cause != null) {
			cause.printStackTrace();
		}
	}
}
