/*
 * Returns the first argument unless it is NULL, then the second; the result type is always taken
 * from the first argument.
 */
package GalviLin;

import java.util.List;

/**
 * ISNULL(value, replacement): the value, or the replacement when the value is NULL.
 */
public class SqlIsNull extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlIsNull(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		if (args.size() != 2) {
			throw new Exception("The function 'ISNULL' takes two arguments.");
		}
		Object value = args.get(0).evaluate(ctx, row);
		// The replacement is evaluated only when needed, so ISNULL(5, x) never evaluates x.
		return value != null ? value : args.get(1).evaluate(ctx, row);
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return args.get(0).getTypeInfo(ctx);
	}
}
