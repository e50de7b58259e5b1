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
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE, d MMM yyyy HH:mm:ss Z", "MM/dd/yyyy" };
		for (int i = 0; i < patterns.length; i++) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(patterns[i], java.util.Locale.ENGLISH);
			f.setLenient(false);
			java.text.ParsePosition at = new java.text.ParsePosition(0);
			java.util.Date d = f.parse(text.trim(), at);
			if (d != null && at.getIndex() == text.trim().length()) {
				return new DateValue(d.getTime());
			}
		}
		throw new IllegalArgumentException("The date '" + text + "' is not valid.");
	}

	/**
	 * The date in local time in the pattern: a run of n 'f' is the first n digits of the fraction
	 * of the second, "zzz" the offset; the rest as SimpleDateFormat reads it.
	 */
	public String format(String pattern) {
		StringBuilder javaPattern = new StringBuilder();
		String millis = String.valueOf(1000 + time % 1000 + (time % 1000 < 0 ? 1000 : 0)).substring(1) + "0000000";
		for (int i = 0; i < pattern.length();) {
			int end = i;
			while (end < pattern.length() && pattern.charAt(end) == 'f') {
				end++;
			}
			if (end > i) {
				javaPattern.append('\'').append(millis.substring(0, end - i)).append('\'');
				i = end;
			} else {
				javaPattern.append(pattern.charAt(i++));
			}
		}
		return new java.text.SimpleDateFormat(javaPattern.toString().replace("zzz", "xxx"), java.util.Locale.ENGLISH).format(new java.util.Date(time));
	}
}
