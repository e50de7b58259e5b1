/*
 * Holds the fixture that both expression test classes use: a context with columns n and t and a
 * cursor whose current row is n = 5, t = NULL. The call helper wraps plain Java values as
 * literals. eval converts a tree and evaluates it over that row, and error returns the exception
 * message instead of a value. Each test calls SQL functions by name through the converter,
 * checking results, accepted argument forms and exact error texts.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.sql.Types;
import org.junit.Test;

/**
 * The SQL functions (L2), each called by name through the converter and the function lookup.
 */
public class SqlFunctionTest {

    /**
     * No connection is given. Positions 0 and 1 match the indexes that ROW answers.
     */
    static final ExecutionContext CTX = new ExecutionContext(null,
            new ColumnMeta[] { new ColumnMeta(0, "n", Types.INTEGER, 10), new ColumnMeta(1, "t", Types.VARCHAR, 10) });

    /** The row (n = 5, t = NULL). */
    static final Cursor ROW = new Cursor() {
        // Index 0 gives 5 and every other index gives null, so column t reads as NULL.
        public Object getObject(int index) {
            return index == 0 ? Integer.valueOf(5) : null;
        }

        // Only getObject carries data; next reports no further row, and the remaining methods
        // return null or do nothing.
        public boolean next() {
            return false;
        }

        public ColumnMeta[] getColumnInfo() {
            return null;
        }

        public void close() {
        }

        public void attach(DataConnection owner) {
        }
    };

    /**
     * Arguments that are already Type nodes, such as ColumnRef, pass through unchanged; anything
     * else, including null, becomes a Literal.
     */
    static FunctionNode call(String name, Object... args) {
        ExpressionList<Type> list = new ExpressionList<Type>();
        for (Object arg : args) {
            list.add(arg instanceof Type ? (Type) arg : new Literal(arg));
        }
        return new FunctionNode(name, list);
    }

    /**
     * Errors from conversion and from evaluation both reach the caller as exceptions.
     */
    static Object eval(Type expr) throws Exception {
        return SqlExpressionConverter.INSTANCE.convert(expr).evaluate(CTX, ROW);
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a successful evaluation escapes
     * the catch and fails the test with the value shown. The trailing return is never reached.
     */
    static String error(Type expr) {
        try {
            fail("no error: " + eval(expr));
        } catch (Exception ex) {
            return ex.getMessage();
        }
        return null;
    }

    @Test
    public void atn2CoversAllQuadrants() throws Exception {
        // The name matches in any letter case, numeric strings and ints are both accepted, and the
        // result is the double rendered as a string. atan2(1, 1) is π/4, and (-1, -1) lies in the
        // third quadrant, -3π/4.
        assertEquals(String.valueOf(Math.PI / 4), eval(call("atn2", "1", "1")));
        assertEquals(String.valueOf(-3 * Math.PI / 4), eval(call("ATN2", -1, -1)));
        assertEquals("Two parameters are required.", error(call("ATN2", 1)));
        assertEquals("The argument [y] of function [ATN2] is not a valid number.", error(call("ATN2", 1, "y")));
    }

    @Test
    public void cosIgnoresExtraArguments() throws Exception {
        // Arguments beyond the first are ignored. With none, a parameter-count error is raised; a
        // non-numeric argument is echoed in brackets.
        assertEquals("1.0", eval(call("COS", 0, "ignored")));
        assertEquals("You must set one parameter.", error(call("cos")));
        assertTrue(error(call("COS", "abc")).contains("[abc]"));
    }

    @Test
    public void dateDiffCountsBoundariesOfTheDatePart() throws Exception {
        // 2024 is a leap year, so January 1 to March 1 is 31 + 29 = 60 days.
        assertEquals(60L, eval(call("DATEDIFF", "day", "2024-01-01", "2024-03-01")));
        // Boundaries are counted, not elapsed time: one minute across New Year counts as 1 year.
        assertEquals(1L, eval(call("DATEDIFF", "YYYY", "2020-12-31 23:59", "2021-01-01")));
        // April 1 (Q2) back to March 31 (Q1) gives -1.
        assertEquals(-1L, eval(call("DATEDIFF", "q", "2024-04-01", "2024-03-31")));
        // 2024-01-06 is a Saturday and the 7th a Sunday, so one week boundary is crossed.
        assertEquals(1L, eval(call("DATEDIFF", "wk", "2024-01-06", "2024-01-07")));
        // 10:00 to 12:30:59 counts 150 minute boundaries; the 59 seconds add nothing.
        assertEquals(150L, eval(call("DATEDIFF", "mi", "2024-01-01 10:00", "2024-01-01 12:30:59")));
        // 0.5 s to 1.0 s is 500 ms.
        assertEquals(500L, eval(call("DATEDIFF", "ms", "2024-01-01 00:00:00.5", "2024-01-01 00:00:01")));
    }

    @Test
    public void dateDiffNullsAndBadDateParts() throws Exception {
        // A null date part yields NULL when a date is also null; with both dates present, the same
        // null date part raises the quoted-first-parameter error instead.
        assertNull(eval(call("DATEDIFF", null, null, "2024-01-02")));
        assertTrue(error(call("DATEDIFF", null, "2024-01-01", "2024-01-02")).contains("first parameter is quoted"));
        // The message ends with a comma and is compared exactly.
        assertEquals("Invalid date part string [fortnight],", error(call("DATEDIFF", "fortnight", "2024-01-01", "2024-01-02")));
        assertEquals("Microsecond is not yet supported.", error(call("DATEDIFF", "mcs", "2024-01-01", "2024-01-02")));
        assertEquals("Wrong number of arguments for function [DATEDIFF]: 2 given.", error(call("DATEDIFF", "day", "2024-01-01")));
    }

    @Test
    public void datetime2FromPartsScalesTheFractionByThePrecision() throws Exception {
        // The fraction is scaled by the precision: 5 at precision 1 is 0.5 s, at 3 is 0.005 s and
        // at 7 is 0.0000005 s.
        assertEquals("2011-08-15 14:23:44.5000000",
                ((DateValue) eval(call("DATETIME2FROMPARTS", 2011, 8, 15, 14, 23, 44, 5, 1))).format("yyyy-MM-dd HH:mm:ss.fffffff"));
        assertEquals("44.0050000", ((DateValue) eval(call("DATETIME2FROMPARTS", 2011, 8, 15, 14, 23, 44, 5, 3))).format("ss.fffffff"));
        assertEquals("44.0000005", ((DateValue) eval(call("DATETIME2FROMPARTS", 2011, 8, 15, 14, 23, 44, 5, 7))).format("ss.fffffff"));
        // 12345 at precision 3 shows as .123 and the seconds stay at 44, so the surplus digits are
        // not carried into seconds.
        assertEquals("44.1230000", ((DateValue) eval(call("DATETIME2FROMPARTS", 2011, 8, 15, 14, 23, 44, 12345, 3))).format("ss.fffffff"));
        // A non-numeric minutes part raises an error that names that part.
        assertEquals("Minutes is not a valid value.", error(call("DATETIME2FROMPARTS", 2011, 8, 15, 14, "x", 44, 5, 7)));
    }

    @Test
    public void dayOfADateOrNull() throws Exception {
        // Text with a T separator is accepted, and February 29 gives 29.
        assertEquals(29, eval(call("DAY", "2024-02-29T10:00:00")));
        // GregorianCalendar months start at 0, so month 2 is March and the day is 5.
        assertEquals(5, eval(call("day", new java.sql.Timestamp(new java.util.GregorianCalendar(2024, 2, 5).getTimeInMillis()))));
        assertNull(eval(call("DAY", new ColumnRef("t"))));
    }

    @Test
    public void replicateRepeatsTheText() throws Exception {
        // n = 5 repeats "ab" five times, giving 10 characters.
        assertEquals("ababababab", eval(call("REPLICATE", "ab", new ColumnRef("n"))));
        // A count of 0 gives NULL, not an empty string, while a NULL text gives an empty string.
        assertNull(eval(call("REPLICATE", "ab", 0)));
        assertEquals("", eval(call("REPLICATE", new ColumnRef("t"), 3)));
    }

    @Test
    public void strToDateReadsTheFormat() throws Exception {
        // dd/MM/yyyy reads 05/03/2024 as 5 March, at midnight.
        assertEquals("2024-03-05 00:00", ((DateValue) eval(call("STRTODATE", "05/03/2024", "dd/MM/yyyy"))).format("yyyy-MM-dd HH:mm"));
        // fff reads and writes milliseconds.
        assertEquals("10:11:12.123", ((DateValue) eval(call("STRTODATE", "2024-03-05 10:11:12.123", "yyyy-MM-dd HH:mm:ss.fff"))).format("HH:mm:ss.fff"));
        assertEquals("Convert String to Date fail.", error(call("STRTODATE", "garbage", "yyyy")));
        // A NULL input fails with the same message as unparseable text.
        assertEquals("Convert String to Date fail.", error(call("STRTODATE", new ColumnRef("t"), "yyyy")));
    }

    @Test
    public void unknownFunctionIsUnsupported() {
        assertEquals("The function'NOSUCH' is unsupported.", error(call("NOSUCH", 1)));
    }
}
