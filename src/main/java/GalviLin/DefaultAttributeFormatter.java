package GalviLin;

/**
 * The formatter of [attr] without a formatter: the values as they are, joined with ','; an absent
 * attribute gives "".
 */
public class DefaultAttributeFormatter implements AttributeFormatter {

	public String format(String[] values, String[] args) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				out.append(out.length() > 0 ? "," : "").append(values[i]);
			}
		}
		return out.toString();
	}

	public String getUsage() {
		return "<rsb:info title='[attr]' desc='Returns the values of the attribute.'/>";
	}
}
