/*
 * Evaluates to the cell at the column's index in the current row; the column's metadata is looked
 * up in the context on every call.
 */
package GalviLin;

/**
 * The value of a column of the row, found by name in any case.
 */
public class SqlColumnRef extends AbstractSqlExpression {
	private final ColumnRef column;

	public SqlColumnRef(ColumnRef column) {
		this.column = column;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		return row.getObject(find(ctx).getIndex());
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, find(ctx).getSubType());
	}

	private ColumnMeta find(ExecutionContext ctx) throws Exception {
		// A missing column throws, for both evaluate and getTypeInfo.
		ColumnMeta meta = ctx.findColumn(column.getColumnName());
		if (meta == null) {
			throw new Exception("Unable to find the '" + column.getColumnName() + "' column in the ResultSet.");
		}
		return meta;
	}
}
