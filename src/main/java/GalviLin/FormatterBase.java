package GalviLin;

/**
 * The base of attribute formatters that format one value at a time: each value of the attribute
 * is formatted on its own and the results are joined with ','. The usage is the info block.
 */
public abstract class FormatterBase {

	/**
	 * The formatter's info block (&lt;rsb:info&gt; with its title, inputs and output).
	 */
	public abstract String getInfo();

	/**
	 * The text for one value (null when the attribute is absent).
	 */
	public abstract String format(String value, String[] args) throws RenderException;

	public String format(String[] values, String[] args) throws RenderException {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				out.append(',');
			}
			out.append(format(values[i], args));
		}
		return out.toString();
	}

	public String getUsage() {
		return getInfo();
	}
}
