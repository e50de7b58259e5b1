package GalviLin;

/**
 * A custom feed formatter, found by name (see RenderContext.getFeedFormatter): the first item
 * with the arguments, each further item, then the end.
 */
public interface Formatter {

	String format(DataWrapper first, String[] args) throws RenderException;

	String formatItem(DataWrapper item) throws RenderException;

	String finish() throws RenderException;

	/**
	 * The formatter's info block: usage, description, inputs and output.
	 */
	String getUsage();
}
