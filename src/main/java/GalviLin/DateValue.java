package GalviLin;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time to the nanosecond. Dates given or shown without an offset are in the default
 * time zone. Patterns follow the .NET style: "fff" (up to nine f) is the fraction of the second,
 * "zzz" the offset as +hh:mm, "tt" AM/PM, "ddd" the day name; the other letters are read as
 * {@link DateTimeFormatter} letters.
 */
public class DateValue implements Comparable<DateValue> {
	/** The formats that parse(String) tries when no format is given. */
	private static final DateTimeFormatter[] AUTO_FORMATS = {
		new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("uuuu-MM-dd")
			.optionalStart().optionalStart().appendLiteral('T').optionalEnd().optionalStart().appendLiteral(' ').optionalEnd()
			.appendPattern("HH:mm").optionalStart().appendPattern(":ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd().optionalEnd()
			.toFormatter(Locale.US),
		new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("M/d/uuuu[ H:mm[:ss]]").toFormatter(Locale.US),
		DateTimeFormatter.RFC_1123_DATE_TIME
	};

	private Instant instant;


	/** The instant the milliseconds since 1970-01-01T00:00:00Z name. */
	public DateValue(long time) {
		this.instant = Instant.ofEpochMilli(time);
	}

	/** The given date and time of the default time zone; month and day count from 1. */
	public DateValue(int year, int month, int day, int hour, int minute, int second) {
		this.instant = LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant();
	}

	private DateValue(Instant instant) {
		this.instant = instant;
	}

	/** The current date and time. */
	public static DateValue now() {
		return new DateValue(Instant.now());
	}

	/** Replaces the fraction of the second by the given nanoseconds. */
	public void setNanos(long nanos) {
		instant = Instant.ofEpochSecond(instant.getEpochSecond(), nanos);
	}

	/** The date as a JDBC timestamp, nanoseconds included. */
	public java.sql.Timestamp toTimestamp() {
		return java.sql.Timestamp.from(instant);
	}

	/** The day of the month, 1 to 31. */
	public int getDay() {
		return zoned(null).getDayOfMonth();
	}

	/** The milliseconds of the second, 0 to 999. */
	public int getMillis() {
		return instant.getNano() / 1000000;
	}

	/**
	 * This date less the other, counted in boundaries of the unit crossed (as SQL's DATEDIFF
	 * counts): 0 day, 1 hour, 2 minute, 3 second, 4 millisecond, 5 week (from Sunday), 6 month,
	 * 7 quarter, 8 year. DATEDIFF(year) from Dec 31 to Jan 1 is 1.
	 */
	public long difference(DateValue other, int unit) {
		LocalDateTime a = zoned(null).toLocalDateTime();
		LocalDateTime b = other.zoned(null).toLocalDateTime();
		long secA = a.toEpochSecond(ZoneOffset.UTC);
		long secB = b.toEpochSecond(ZoneOffset.UTC);
		switch (unit) {
		case 0:
			return a.toLocalDate().toEpochDay() - b.toLocalDate().toEpochDay();
		case 1:
			return Math.floorDiv(secA, 3600) - Math.floorDiv(secB, 3600);
		case 2:
			return Math.floorDiv(secA, 60) - Math.floorDiv(secB, 60);
		case 3:
			return secA - secB;
		case 4:
			return (secA * 1000 + a.getNano() / 1000000) - (secB * 1000 + b.getNano() / 1000000);
		case 5:
			// Day 0 (1970-01-01) is a Thursday, so day + 4 counts from the Sunday before it.
			return Math.floorDiv(a.toLocalDate().toEpochDay() + 4, 7) - Math.floorDiv(b.toLocalDate().toEpochDay() + 4, 7);
		case 6:
			return (a.getYear() * 12L + a.getMonthValue()) - (b.getYear() * 12L + b.getMonthValue());
		case 7:
			return (a.getYear() * 4L + (a.getMonthValue() - 1) / 3) - (b.getYear() * 4L + (b.getMonthValue() - 1) / 3);
		case 8:
			return a.getYear() - b.getYear();
		default:
			throw new IllegalArgumentException("Unknown date unit " + unit + ".");
		}
	}

	@Override
	public int compareTo(DateValue other) {
		return instant.compareTo(other.instant);
	}

	/**
	 * The date and time a text in one of the usual formats names: ISO 8601
	 * (2024-03-05, 2024-03-05T10:20:30.5+01:00, with a space for the T), M/d/yyyy [H:mm[:ss]] or
	 * RFC 1123.
	 */
	public static DateValue parse(String text) {
		for (int i = 0; i < AUTO_FORMATS.length; i++) {
			try {
				return fromFields(AUTO_FORMATS[i].parse(text.trim()));
			} catch (DateTimeException ex) {
				// the next format
			}
		}
		throw new IllegalArgumentException("The date [" + text + "] is not in a known format.");
	}

	/** The date the text names in the given pattern; an empty pattern detects the format. */
	public static DateValue parse(String text, String pattern) {
		if (RsbUtils.isEmpty(pattern)) {
			return parse(text);
		}
		DateTimeFormatter f = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(toJavaPattern(pattern))
			.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter(Locale.US);
		return fromFields(f.parse(text));
	}

	public String format(String pattern) {
		return format(pattern, null);
	}

	/** The date in the pattern, shown in the named time zone (the default one when empty). */
	public String format(String pattern, String timeZone) {
		return DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US).format(zoned(timeZone));
	}

	@Override
	public String toString() {
		return zoned(null).toLocalDateTime().toString();
	}

	private ZonedDateTime zoned(String timeZone) {
		ZoneId zone = RsbUtils.isEmpty(timeZone) ? ZoneId.systemDefault() : TimeZone.getTimeZone(timeZone).toZoneId();
		return instant.atZone(zone);
	}

	private static DateValue fromFields(TemporalAccessor fields) {
		LocalDate date = fields.query(TemporalQueries.localDate());
		if (date == null) {
			throw new IllegalArgumentException("The text names no date.");
		}
		LocalTime time = fields.query(TemporalQueries.localTime());
		ZoneId zone = fields.query(TemporalQueries.offset());
		return new DateValue(LocalDateTime.of(date, time == null ? LocalTime.MIDNIGHT : time)
			.atZone(zone == null ? ZoneId.systemDefault() : zone).toInstant());
	}

	/**
	 * Turns the .NET letters into DateTimeFormatter ones: f/F -> S, z and zz -> x, zzz -> xxx,
	 * K -> XXX, t/tt -> a, ddd -> EEE, dddd -> EEEE. Quoted text is kept.
	 */
	private static String toJavaPattern(String pattern) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				int end = pattern.indexOf('\'', i + 1);
				end = end < 0 ? pattern.length() - 1 : end;
				sb.append(pattern, i, end + 1);
				i = end + 1;
				continue;
			}
			int n = 1;
			while (i + n < pattern.length() && pattern.charAt(i + n) == c) {
				n++;
			}
			String run = pattern.substring(i, i + n);
			if (c == 'f' || c == 'F') {
				run = run.replace(c, 'S');
			} else if (c == 'z') {
				run = n >= 3 ? "xxx" : "x";
			} else if (c == 'K') {
				run = "XXX";
			} else if (c == 't') {
				run = "a";
			} else if (c == 'd' && n >= 3) {
				run = n == 3 ? "EEE" : "EEEE";
			}
			sb.append(run);
			i += n;
		}
		return sb.toString();
	}
}
