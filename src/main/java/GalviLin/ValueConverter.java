package GalviLin;

/**
 * Converts the argument values of SQL functions: text, whole numbers and dates.
 */
public class ValueConverter {
	/** The value as text; null gives the default. */
	public static String toText(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * The value as an int: a number is cut to its whole part, a text must be a whole number
	 * (NumberFormatException otherwise); null gives the default.
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * The value as a date: a DateValue as it is, a java.util.Date or java.sql.Timestamp (with its
	 * nanoseconds), a number of milliseconds since 1970, or a text in a format DateValue.parse
	 * knows; null gives the default.
	 */
	public static DateValue toDate(Object value, DateValue defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof DateValue) {
			return (DateValue) value;
		}
		if (value instanceof java.util.Date) {
			DateValue date = new DateValue(((java.util.Date) value).getTime());
			if (value instanceof java.sql.Timestamp) {
				date.setNanos(((java.sql.Timestamp) value).getNanos());
			}
			return date;
		}
		if (value instanceof Number) {
			return new DateValue(((Number) value).longValue());
		}
		return DateValue.parse(value.toString());
	}
}
