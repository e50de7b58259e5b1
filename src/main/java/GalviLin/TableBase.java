package GalviLin;

import java.sql.Types;
import java.util.List;

/**
 * The base of the system tables: a name, the columns (the fixed ones, then the extra ones) and
 * the query that returns the rows.
 */
abstract class TableBase {
    protected final String tableName;
    protected int columnCount;
    protected ColumnDef[] extraColumns;
    protected ColumnMeta[] columns;
    protected ColumnMeta[] tableInfo;

    public TableBase(String tableName) throws Exception {
        this.tableName = tableName;
    }

    protected ColumnMeta createColumn(int index, String name, int size) {
        return new ColumnMeta(index, name, Types.VARCHAR, size);
    }

    protected ColumnMeta createBooleanColumn(int index, String name) {
        return new ColumnMeta(index, name, Types.BOOLEAN, 1);
    }

    protected ColumnMeta createIntColumn(int index, String name) {
        return new ColumnMeta(index, name, Types.INTEGER, 10);
    }

    /**
     * Makes the columns set by the constructor the table's row layout.
     */
    protected void initialize() {
        tableInfo = columns;
    }

    /**
     * The query parameter of that name, else the request's input of that name, else null.
     */
    protected String getParameter(Request req, String name, Params params) {
        String value = params == null ? null : params.getValue(name, false);
        if (value == null && req != null)
            value = req.getParam(name);
        return value;
    }

    public abstract List<ResultPage> query(RequestContext ctx, Request req, Params params) throws Exception;
}
