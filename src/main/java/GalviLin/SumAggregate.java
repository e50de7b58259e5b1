package GalviLin;

import java.util.List;

/**
 * SUM(x): the sum of x over the rows of a group.
 */
public class SumAggregate extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SumAggregate(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
