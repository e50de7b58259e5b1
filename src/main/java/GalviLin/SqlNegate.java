/*
 * Negates the evaluated argument while keeping Integer, Long and floating types where it can; any
 * other class goes through toDecimal and returns a BigDecimal.
 */
package GalviLin;

import java.util.List;

/**
 * NEGATE(x): -x, of the class of x; NULL stays NULL.
 */
public class SqlNegate extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlNegate(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Object value = args.get(0).evaluate(ctx, row);
		if (value == null) {
			return null;
		}
		if (value instanceof Integer) {
			// Integer.MIN_VALUE negates to itself, as Java int negation wraps.
			return Integer.valueOf(-((Integer) value).intValue());
		}
		if (value instanceof Long) {
			return Long.valueOf(-((Long) value).longValue());
		}
		// A Float comes back as a Double, e.g. 1.5f gives -1.5.
		if (value instanceof Double || value instanceof Float) {
			return Double.valueOf(-((Number) value).doubleValue());
		}
		return toDecimal(value).negate();
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return args.get(0).getTypeInfo(ctx);
	}
}
