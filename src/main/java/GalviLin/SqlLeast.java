package GalviLin;

import java.util.List;

/**
 * LEAST(a, b, ...): the smallest of the values that are not NULL; NULL when all are.
 */
public class SqlLeast extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlLeast(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Object result = null;
		for (int i = 0; i < args.size(); i++) {
			Object value = args.get(i).evaluate(ctx, row);
			if (value != null && (result == null || compare(value, result) < 0)) {
				result = value;
			}
		}
		return result;
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return args.get(0).getTypeInfo(ctx);
	}
}
