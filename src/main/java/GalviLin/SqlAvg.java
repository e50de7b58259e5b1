package GalviLin;

import java.util.List;

/**
 * AVG(x): the average of x over the rows of a group.
 */
public class SqlAvg extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlAvg(FunctionNode function, List<SqlExpression> args) {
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
