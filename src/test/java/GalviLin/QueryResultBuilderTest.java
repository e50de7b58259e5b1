/*
 * Tests QueryResultBuilder on in-memory rows of an ID and a NAME column: sorting by one or more
 * keys, paging by offset and count, limiting and projecting rows. rows turns a flat list of value
 * pairs into rows projected onto COLS, read walks the builder's result cursor and joins one column
 * with commas, and by collects sort keys. Each step returns a builder, so calls are chained and
 * the result is read at the end.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Vector;
import org.junit.Test;

public class QueryResultBuilderTest {

    static ColumnMeta[] COLS = { new ColumnMeta(0, "ID", Types.INTEGER, 10), new ColumnMeta(1, "NAME", Types.VARCHAR, 10) };

    /**
     * Values come in ID, NAME pairs; an odd count would read past the end of the array.
     */
    static QueryResultBuilder rows(Object... values) throws Exception {
        Vector<Vector> data = new Vector<Vector>();
        for (int i = 0; i < values.length; i += 2) {
            Vector row = new Vector();
            row.add(values[i]);
            row.add(values[i + 1]);
            data.add(row);
        }
        return new QueryResultBuilder(null, null).project(COLS, data);
    }

    /**
     * Consumes the cursor from getResultSet; column is zero-based, 0 for ID and 1 for NAME.
     */
    static String read(QueryResultBuilder b, int column) throws Exception {
        Cursor c = b.getResultSet();
        StringBuffer sb = new StringBuffer();
        while (c.next()) {
            sb.append(sb.length() == 0 ? "" : ",").append(c.getObject(column));
        }
        return sb.toString();
    }

    static SortColumns by(Type... items) {
        SortColumns cols = new SortColumns();
        for (Type t : items) {
            cols.add(t);
        }
        return cols;
    }

    @Test
    public void sortsPagesLimitsAndProjectsRows() throws Exception {
        QueryResultBuilder b = rows(3, "c", 1, "a", 5, "e", 2, "b", 4, "d");
        // The lower-case "id" still finds the ID column. Sorted ascending gives 1 to 5, then
        // offset 1 with a page of two skips a and keeps the next two, so NAME reads b,c.
        b.sort(SqlExpressionConverter.INSTANCE, by(new ColumnRef("id")), false);
        StoredProcedureStatement st = new StoredProcedureStatement();
        st.setOffset(1);
        b.page(st, 2);
        assertEquals("b,c", read(b, 1));
        assertEquals("NAME", b.getResultSet().getColumnInfo()[1].name);
        // limit keeps the first two rows in their given order, unsorted.
        assertEquals("3,1", read(rows(3, "c", 1, "a", 5, "e").limit(2), 0));
        // The result holds only the projected row, not the row built by rows.
        assertEquals("x", read(rows(3, "c").projectRow(COLS, new Vector(java.util.Arrays.asList(9, "x"))), 1));
    }

    @Test
    public void sortOrderIsByTheKeysInTurnAndDescendingReversesIt() throws Exception {
        SortColumns nameThenId = by(new ColumnRef("NAME"), new ColumnRef("ID"));
        // Ascending by NAME then ID puts the null first, then 'a' before 'A' before 'b', giving
        // IDs 3,2,4,1; descending gives the exact reverse.
        assertEquals("3,2,4,1", read(rows(1, "b", 2, "a", 3, null, 4, "A").sort(SqlExpressionConverter.INSTANCE, nameThenId, false), 0));
        assertEquals("1,4,2,3", read(rows(1, "b", 2, "a", 3, null, 4, "A").sort(SqlExpressionConverter.INSTANCE, nameThenId, true), 0));
        // numbers by value, not by text
        assertEquals("10,9", read(rows(9, "x", 10, "y").sort(SqlExpressionConverter.INSTANCE, by(new ColumnRef("ID")), true), 0));
        // A cursor sort with a DefaultRowComparator, descending by NAME, puts b before a, so the
        // IDs read 1,2.
        QueryResultBuilder b = rows(1, "b", 2, "a").sortWithCursor(SqlExpressionConverter.INSTANCE,
                new DefaultRowComparator(COLS), by(new ColumnRef("NAME")), true);
        assertEquals("1,2", read(b, 0));
    }

    @Test
    public void pagingNeedsABookmarkableCursor() throws Exception {
        // Paging before any rows are projected fails with a RenderException.
        QueryResultBuilder b = new QueryResultBuilder(null, null);
        try {
            b.page(new StoredProcedureStatement(), 1);
            fail();
        } catch (RenderException e) {
            assertEquals("Result set is not ready.", e.getMessage());
        }
        // Once a result has been paged, paging it again fails.
        b = rows(1, "a", 2, "b").page(new StoredProcedureStatement(), 1);
        try {
            b.page(new StoredProcedureStatement(), 1);
            fail();
        } catch (Exception e) {
            assertEquals("The paging is not supported for this type of ResultSet.", e.getMessage());
        }
        // a page past the end is empty
        StoredProcedureStatement st = new StoredProcedureStatement();
        st.setOffset(5);
        assertEquals("", read(rows(1, "a", 2, "b").page(st, 2), 0));
    }
}
