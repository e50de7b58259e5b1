package GalviLin;

import java.sql.Timestamp;
import java.util.List;

/**
 * Reads the texts given as statement parameters as the values they stand for.
 */
public class BooleanParser {

	/**
	 * True for "true", "yes", "on" and "1" in any case.
	 */
	public static boolean isTrue(String text) {
		return StringUtils.toBooleanOrDefault(text, false);
	}

	/**
	 * Each text value of the parameters that is true or false (case ignored) becomes that
	 * Boolean, and each one in the source's date format (.NET style, see DateValue) becomes that
	 * Timestamp; other values stay as given. The procedure's parameters are not typed yet, so it
	 * is not read.
	 */
	public static void apply(ProcedureInfo procedure, List<StatementParameter> parameters, String dateFormat) {
		for (StatementParameter p : parameters) {
			if (!(p.getValue() instanceof String)) {
				continue;
			}
			String text = (String) p.getValue();
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
				p.setValue(Boolean.valueOf(text));
				continue;
			}
			try {
				p.setValue(Timestamp.valueOf(DateValue.parse(text, dateFormat).format("yyyy-MM-dd HH:mm:ss.fffffffff")));
			} catch (RuntimeException notADate) {
				// not in the format: the text stays
			}
		}
	}
}
