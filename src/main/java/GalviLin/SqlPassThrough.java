package GalviLin;

import java.util.List;

/**
 * EXPR(...): an expression that the data source evaluates itself; over a row its value is the
 * result column of its alias.
 */
public class SqlPassThrough extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlPassThrough(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		return row.getObject(column(ctx).getIndex());
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, column(ctx).getSubType());
	}

	private ColumnMeta column(ExecutionContext ctx) throws Exception {
		ColumnMeta column = ctx.findColumn(function);
		if (column == null) {
			throw new Exception("Unable to find the '" + function.getAlias() + "' column in the ResultSet.");
		}
		return column;
	}
}
