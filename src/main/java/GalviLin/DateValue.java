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
}
