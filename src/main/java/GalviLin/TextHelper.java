package GalviLin;

import java.math.BigDecimal;

/**
 * Text helpers of the formatters: names, numbers and dates from text.
 */
public class TextHelper {

	/**
	 * The name scripts call the formatter by (see OperationRegistry.shortNameOf).
	 */
	public static String nameOf(Object formatter) {
		return OperationRegistry.shortNameOf(formatter.getClass().getName());
	}

	/**
	 * The text, or the default when it is null or empty.
	 */
	public static String defaultIfEmpty(String text, String defaultValue) {
		return RsbUtils.isEmpty(text) ? defaultValue : text;
	}

	/**
	 * The number without exponent and without trailing zeros: 5.0 gives "5", 0.25 gives "0.25".
	 */
	public static String formatNumber(double number) {
		String text = BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
		return text.equals("-0") ? "0" : text;
	}

	/**
	 * The number the text holds, or the default when it holds none.
	 */
	public static BigDecimal toDecimal(String text, BigDecimal defaultValue) {
		try {
			return text == null ? defaultValue : new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The date the text holds in the format (null: one of the usual formats), or the default when
	 * the text is null or empty.
	 */
	public static DateValue toDate(String text, DateValue defaultValue, String format) {
		return RsbUtils.isEmpty(text) ? defaultValue : DateValue.parse(text, format);
	}
}
