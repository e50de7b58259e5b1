package GalviLin;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.sql.Types;
import org.junit.Test;

/**
 * Timestamp casts and TIME formatting with the .NET-style patterns (L7).
 */
public class ValueConversionTest {

    @Test
    public void timestampCastWritesTheColumnsFormatAndZone() throws Exception {
        TimestampValueCast cast = new TimestampValueCast();
        ColumnInfo utc = new ColumnInfo();
        utc.timeZone = "UTC";
        ColumnInfo own = new ColumnInfo();
        own.dateFormat = "dd/MM/yyyy hh:mm:ss.ffff tt zzz";
        own.timeZone = "GMT+05:30";
        Timestamp ts = new Timestamp(1700000000123L);
        assertEquals("2023-11-14T22:13:20.123+00:00", cast.cast(ts, utc));
        assertEquals("15/11/2023 03:43:20.1230 AM +05:30", cast.cast(ts, own));
        assertEquals("2024-03-05T09:11:12.500+00:00", cast.cast(DateValue.parse("2024-03-05T10:11:12.5+01:00"), utc));
        assertNull(cast.cast(null, utc));
        try {
            cast.cast("2024-01-01", utc);
            fail();
        } catch (OperationException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("java.lang.String"));
        }
    }

    @Test
    public void timeFormatterShowsMillisecondsOnlyWhenThereAreAny() throws Exception {
        ValueSource source = new ValueSource() {
            public Object read(String value, int dataType, int columnIndex) {
                if (value == null) {
                    return null;
                }
                return dataType == Types.TIME ? (Object) DateValue.parse("1970-01-01 " + value) : (Object) Integer.valueOf(value);
            }
        };
        TimeFormatter formatter = new TimeFormatter(source, new ColumnMeta(0, "at", Types.TIME, 16));
        assertEquals("10:11:12", formatter.getValue("10:11:12", 0, Types.VARCHAR));
        assertEquals("10:11:12.250", formatter.getValue("10:11:12.250", 0, Types.VARCHAR));
        assertNull(formatter.getValue(null, 0, Types.VARCHAR));
        assertEquals(42, formatter.getValue("42", 0, Types.INTEGER));
    }
}
