package GalviLin;

/**
 * An http(s) feed or service, for the native caller (ConnectorRuntime.useNativeJavaCaller): the
 * JDK's own HTTP client, which HttpOperation reads through as well.
 */
public class NativeOperation extends HttpOperation {

	public NativeOperation(String url) {
		super(url);
	}
}
