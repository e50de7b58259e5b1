package GalviLin;

/**
 * A formatter of attribute values, used in scripts as [attr | name(args)].
 */
public interface AttributeFormatter {

	/**
	 * The text for the attribute's values (one null value when the attribute is absent) and the
	 * evaluated arguments.
	 */
	String format(String[] values, String[] args) throws RenderException;

	/**
	 * The formatter's info block: usage, description, inputs and output.
	 */
	String getUsage();
}
