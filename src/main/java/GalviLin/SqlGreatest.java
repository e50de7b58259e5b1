package GalviLin;

import java.util.List;

/**
 * GREATEST(a, b, ...): the largest of the values that are not NULL; NULL when all are.
 */
public class SqlGreatest extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;
	/** 1 keeps the larger value, -1 the smaller (LEAST). */
	private final int order;

	public SqlGreatest(FunctionNode function, List<SqlExpression> args) {
		this(function, args, 1);
	}

	protected SqlGreatest(FunctionNode function, List<SqlExpression> args, int order) {
		this.function = function;
		this.args = args;
		this.order = order;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Object result = null;
		for (int i = 0; i < args.size(); i++) {
			Object value = args.get(i).evaluate(ctx, row);
			if (value != null && (result == null || compare(value, result) * order > 0)) {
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
