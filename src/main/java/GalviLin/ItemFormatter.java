package GalviLin;

/**
 * A formatter of a whole item, used in scripts as [item.* | name(args)].
 */
public interface ItemFormatter {

	String format(DataWrapper item, String[] args) throws RenderException;

	/**
	 * The formatter's info block: usage, description, inputs and output.
	 */
	String getUsage();
}
