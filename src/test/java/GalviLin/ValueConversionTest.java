/*
 * Checks how values are turned into text and typed objects for columns. TimestampValueCast renders
 * an instant in a column's pattern and time zone, and TimeFormatter shows the time of day, with
 * milliseconds only when they are non-zero. TypedValueConverter turns text into the column's Java
 * type so that JDBC can bind it, which the last test confirms by writing through Derby and reading
 * the values back.
 */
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
        // With no dateFormat, the column gets ISO text with milliseconds and an offset, in the
        // column's time zone.
        TimestampValueCast cast = new TimestampValueCast();
        ColumnInfo utc = new ColumnInfo();
        utc.timeZone = "UTC";
        ColumnInfo own = new ColumnInfo();
        own.dateFormat = "dd/MM/yyyy hh:mm:ss.ffff tt zzz";
        own.timeZone = "GMT+05:30";
        // 1700000000123 ms is 2023-11-14 22:13:20.123 UTC; at +05:30 that is 03:43:20 on the 15th,
        // so hh gives 03, tt gives AM and ffff gives .1230.
        Timestamp ts = new Timestamp(1700000000123L);
        assertEquals("2023-11-14T22:13:20.123+00:00", cast.cast(ts, utc));
        assertEquals("15/11/2023 03:43:20.1230 AM +05:30", cast.cast(ts, own));
        // 10:11:12.5 at +01:00 is 09:11:12.500 in UTC.
        assertEquals("2024-03-05T09:11:12.500+00:00", cast.cast(DateValue.parse("2024-03-05T10:11:12.5+01:00"), utc));
        // null passes through as null, while a String is refused and the error names its class.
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
        // Parses text as the requested data type through the virtual driver, ignoring the column
        // index.
        ValueSource source = new ValueSource() {
            public Object read(String value, int dataType, int columnIndex) {
                return ValueConverterBase.getVirtualDriver(null).parse(value, dataType, 0);
            }
        };
        TimeFormatter formatter = new TimeFormatter(source, new ColumnMeta(0, "at", Types.TIME, 16));
        // Milliseconds are shown only when non-zero: .250 is kept, .5 becomes .500, and a leading
        // date is dropped.
        assertEquals("10:11:12", formatter.getValue("10:11:12", 0, Types.VARCHAR));
        assertEquals("10:11:12.250", formatter.getValue("10:11:12.250", 0, Types.VARCHAR));
        assertEquals("10:11:12", formatter.getValue("2024-01-01 10:11:12", 0, Types.VARCHAR));
        assertEquals("12:00:00.500", formatter.getValue("2024-06-30 12:00:00.5", 0, Types.VARCHAR));
        assertNull(formatter.getValue(null, 0, Types.VARCHAR));
        // With INTEGER as the data type, the text is parsed as the number 42 rather than formatted
        // as a time.
        assertEquals(42, formatter.getValue("42", 0, Types.INTEGER));
    }

    @Test
    public void typedConverterReadsATimeOfDayAsJdbcDoes() throws Exception {
        Object at = TypedValueConverter.create(null, new ColumnMeta(0, "at", Types.TIME, 8)).convertValue("10:11:12", Types.VARCHAR, 0);
        // A TIME column's text becomes a Timestamp with the same milliseconds as
        // java.sql.Time.valueOf, which puts it on 1970-01-01 in local time.
        assertEquals(java.sql.Time.valueOf("10:11:12").getTime(), ((Timestamp) at).getTime());
    }

    @Test
    public void typedConverterReadsTextAsTheColumnsTypeForJdbc() throws Exception {
        // Set before the first connection so Derby writes its log under target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
        DbConnection db = new DbConnection(SqlDialect.forConnectionString(SqlDialectTest.DERBY), "jdbc:derby:memory:typed;create=true",
                new java.util.Hashtable());
        java.sql.Connection c = db.getJdbcConnection();
        c.createStatement().execute("CREATE TABLE typed (ts TIMESTAMP, n INTEGER, d DECIMAL(10,2), b BOOLEAN)");
        ColumnMeta[] columns = { new ColumnMeta(0, "ts", Types.TIMESTAMP, 27), new ColumnMeta(1, "n", Types.INTEGER, 10),
                new ColumnMeta(2, "d", Types.DECIMAL, 10), new ColumnMeta(3, "b", Types.BOOLEAN, 1) };
        String[] texts = { "2024-03-05 10:11:12.1234567", "42", "3.14", "yes" };
        java.sql.PreparedStatement insert = c.prepareStatement("INSERT INTO typed VALUES (?, ?, ?, ?)");
        for (int i = 0; i < columns.length; i++) {
            // Each text is converted to its column's type before setObject, so Derby receives a
            // timestamp, an integer, a decimal and a boolean.
            insert.setObject(i + 1, TypedValueConverter.create(db, columns[i]).convertValue(texts[i], Types.VARCHAR, 0));
        }
        insert.executeUpdate();
        java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT ts, n, d, b FROM typed");
        assertTrue(rs.next());
        // All seven fraction digits survive the round trip, and "yes" is stored as true.
        assertEquals("2024-03-05 10:11:12.1234567|42|3.14|true",
                rs.getTimestamp(1) + "|" + rs.getInt(2) + "|" + rs.getBigDecimal(3) + "|" + rs.getBoolean(4));
        TypedValueConverter number = TypedValueConverter.create(db, columns[1]);
        // Input already typed INTEGER gives 7, and empty text gives null.
        assertEquals(7, number.convertValue("7", Types.INTEGER, 0));
        assertNull(number.convertValue("", Types.VARCHAR, 0));
        // A VARBINARY column returns the text unchanged.
        assertEquals("raw", TypedValueConverter.create(db, new ColumnMeta(0, "bin", Types.VARBINARY, 4)).convertValue("raw", Types.VARCHAR, 0));
        try {
            number.convertValue("seven", Types.VARCHAR, 0);
            fail();
        } catch (RenderException ex) {
            // Unparseable text raises a RenderException naming the column's type code, 4 for
            // Types.INTEGER.
            assertEquals("The value [seven] is not valid for the type 4.", ex.getMessage());
        }
        db.close();
    }
}
