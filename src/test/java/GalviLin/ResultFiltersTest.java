/*
 * Tests two result filters. EmptyRowsFilter skips a result with no child rows unless the
 * showemptyrows parameter is "true", and ClauseProcessor's apply returns the very cursor it was
 * given. asking builds a RowVisitor that answers only the showemptyrows parameter and does nothing
 * or returns null for every other call.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Vector;
import org.junit.Test;

public class ResultFiltersTest {

    static RowVisitor asking(final String showEmptyRows) {
        return new RowVisitor() {
            public String getParam(String name) {
                return name.equals("showemptyrows") ? showEmptyRows : null;
            }

            public void setOutput(String name, String value) {
            }

            public void pushRow() {
            }

            public Property newResult() {
                return null;
            }

            public Property[] invoke(String operation, Property params) {
                return null;
            }

            public void register(String name, Object service) {
            }

            public Object getService(String name) {
                return null;
            }
        };
    }

    @Test
    public void anEmptyResultIsSkippedUnlessShowEmptyRows() throws Exception {
        Property empty = new Property(new DataSet());
        Property full = new Property(new DataSet());
        full.addChild(new Property(new DataSet()));
        EmptyRowsFilter filter = new EmptyRowsFilter();
        // With no showemptyrows value, a result with no children is skipped along with its
        // children, while one with a child is kept.
        filter.configure(asking(null));
        filter.begin(empty);
        assertTrue(filter.shouldSkip());
        assertTrue(filter.shouldSkipChildren());
        filter.begin(full);
        assertFalse(filter.shouldSkip());
        // configure is called again before the next begin, and with "true" the empty result is no
        // longer skipped.
        filter.configure(asking("true"));
        filter.begin(empty);
        assertFalse(filter.shouldSkip());
    }

    @Test
    public void aClauseHandsItsCursorOnUnchanged() throws Exception {
        Cursor rows = new MemoryCursor(null, new ColumnMeta[] { new ColumnMeta(0, "A", Types.INTEGER, 10) }, new Vector<Vector>());
        // assertSame checks that the same cursor object is returned, not just one with equal rows.
        assertSame(rows, new ClauseProcessor().apply(rows));
    }
}
