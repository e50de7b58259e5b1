package GalviLin;

/**
 * Something a request can run by name: a parsed script or a compiled template.
 */
public interface OperationEntry {

	/**
	 * What identifies it among the operations running, e.g. the script's path.
	 */
	String getId();

	/**
	 * Runs it in the context; its text goes to the context's output.
	 */
	void run(RenderContext context);
}
