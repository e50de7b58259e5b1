package GalviLin;

/**
 * A point in time, held as milliseconds since 1970-01-01T00:00:00Z. Patterns follow the .NET
 * style: "ffff" is the fraction of the second, "zzz" the offset as +hh:mm.
 */
public class DateValue {
	private long time;

	public DateValue(long time) {
		this.time = time;
	}

	/**
	 * The date and time a text in one of the usual date formats names.
	 */
	public static DateValue parse(String text) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String format(String pattern) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/** Milliseconds of the units of difference: day, hour, minute, second, millisecond. */
	private static final long[] UNIT_MILLIS = { 86400000L, 3600000L, 60000L, 1000L, 1L };
	/** The formats a date without a format is tried in. */
	private static final String[] USUAL_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm:ss Z",
			"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy" };

	/**
	 * The current date and time.
	 */
	public static DateValue now() {
		return new DateValue(System.currentTimeMillis());
	}

	/**
	 * The date the text holds in the pattern (.NET style: "fff" the fraction of the second, "zzz"
	 * the offset, "tt" AM/PM); with a null or empty pattern, in one of the usual formats (ISO 8601,
	 * the RFC 822 dates of feeds, month/day/year). A time without offset is local time.
	 */
	public static DateValue parse(String text, String pattern) {
		String[] patterns = USUAL_FORMATS;
		if (!RsbUtils.isEmpty(pattern)) {
			patterns = new String[] { pattern.replace('f', 'S').replaceAll("zzz", "XXX").replaceAll("tt", "a") };
		}
		for (int i = 0; i < patterns.length; i++) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(patterns[i], java.util.Locale.ENGLISH);
			f.setLenient(false);
			java.text.ParsePosition at = new java.text.ParsePosition(0);
			java.util.Date d = f.parse(text.trim(), at);
			if (d != null && at.getIndex() == text.trim().length()) {
				return new DateValue(d.getTime());
			}
		}
		throw new IllegalArgumentException("The date '" + text + "' is not valid"
				+ (RsbUtils.isEmpty(pattern) ? "." : " in the format '" + pattern + "'."));
	}

	/**
	 * This date less the other, in whole units (0 days, 1 hours, 2 minutes, 3 seconds, 4
	 * milliseconds), the rest dropped.
	 */
	public long difference(DateValue other, int unit) {
		if (unit < 0 || unit >= UNIT_MILLIS.length) {
			throw new IllegalArgumentException("Invalid interval " + unit + ".");
		}
		return (time - other.time) / UNIT_MILLIS[unit];
	}
}
