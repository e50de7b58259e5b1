/*
 * Builds a cursor pipeline by wrapping the current resultSet in paging, sorting, row-limit or
 * in-memory cursors. Each step replaces resultSet with the new cursor and returns this, so calls
 * chain and each later step works on the output of the earlier ones. getResultSet returns the
 * outermost cursor. project and projectRow drop the previous cursor and build a new one from the
 * data supplied.
 */
package GalviLin;

import java.util.Vector;

public class QueryResultBuilder {
    private DbConnection connection;
    private Cursor resultSet;

    public QueryResultBuilder(DbConnection connection, Cursor resultSet) {
        this.connection = connection;
        this.resultSet = resultSet;
    }

    public QueryResultBuilder page(SqlStatement stmt, int pageSize) throws Exception {
        if (resultSet == null) {
            throw ErrorFactory.create("Internal Error. ", "Result set is not ready.", new Object[0]);
        } else if (resultSet instanceof BookmarkableCursor) {
            BookmarkableCursor bookmarks = (BookmarkableCursor) resultSet;
            PagedCursor pagination = new PagedCursor(connection, stmt, bookmarks);
            pagination.setPageSize(pageSize);
            resultSet = pagination;
        } else {
            throw new Exception("The paging is not supported for this type of ResultSet.");
        }
        return this;
    }

    public QueryResultBuilder sort(SqlExpressionConverter expr, SortColumns cols, boolean desc) throws Exception {
        if (resultSet == null) {
            throw ErrorFactory.create("Internal Error. ", "Result set is not ready.", new Object[0]);
        } else {
            // The comparer takes the current cursor's column info; the sorter alone applies desc.
            DefaultRowComparator comparer = new DefaultRowComparator(resultSet.getColumnInfo());
            SortedCursor sorter = new SortedCursor(connection, cols, resultSet);
            sorter.setConverter(expr);
            sorter.setComparer(comparer);
            sorter.setDescending(desc);
            // init is called last, once the converter, comparer and direction are in place.
            sorter.init();
            resultSet = sorter;
        }
        return this;
    }

    /**
     * Works like sort, except that the caller supplies the row comparator instead of one built
     * from the current cursor's column info.
     */
    public QueryResultBuilder sortWithCursor(SqlExpressionConverter expr, RowComparator comparer, SortColumns cols, boolean desc)
            throws Exception {
        if (resultSet == null) {
            throw ErrorFactory.create("Internal Error. ", "Result set is not ready.", new Object[0]);
        } else {
            SortedCursor sorter = new SortedCursor(connection, cols, resultSet);
            sorter.setConverter(expr);
            sorter.setComparer(comparer);
            sorter.setDescending(desc);
            sorter.init();
            resultSet = sorter;
        }
        return this;
    }

    public QueryResultBuilder limit(int max) throws Exception {
        // Keeps the first max rows of the previous cursor, which is not checked for null.
        MemoryCursor linear = new MemoryCursor(connection, resultSet, max);
        linear.init();
        resultSet = linear;
        return this;
    }

    public QueryResultBuilder project(ColumnMeta[] cols, Vector<Vector> data) throws Exception {
        MemoryCursor proxy = new MemoryCursor(connection, cols, data);
        proxy.init();
        resultSet = proxy;
        return this;
    }

    public QueryResultBuilder projectRow(ColumnMeta[] cols, Vector column) throws Exception {
        // The single row is wrapped in a one-element data vector so the same MemoryCursor
        // constructor as project can take it.
        Vector<Vector> data = new Vector<Vector>();
        data.add(column);
        MemoryCursor proxy = new MemoryCursor(connection, cols, data);
        proxy.init();
        resultSet = proxy;
        return this;
    }

    public Cursor getResultSet() {
        return resultSet;
    }
}
