package GalviLin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Turns the values of statement parameters into the texts the data source reads.
 */
public class BooleanParser {

	/**
	 * True for "true", "yes", "on" and "1" in any case.
	 */
	public static boolean isTrue(String text) {
		return StringUtils.toBooleanOrDefault(text, false);
	}

	/**
	 * Each date value of the parameters becomes its text in the source's date format. The format
	 * may use fff (fractions of a second) and zzz (zone offset) besides the letters of
	 * SimpleDateFormat.
	 */
	public static void apply(ProcedureInfo procedure, List<StatementParameter> parameters, String dateFormat) {
		SimpleDateFormat format = new SimpleDateFormat(dateFormat.replace("fff", "SSS").replace("zzz", "XXX"));
		for (StatementParameter p : parameters) {
			if (p.getValue() instanceof Date) {
				p.setValue(format.format((Date) p.getValue()));
			}
		}
	}
}
