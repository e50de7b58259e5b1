package GalviLin;

import java.util.List;

/**
 * EXPR(...): an expression that the data source evaluates itself.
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
		throw new UnsupportedOperationException("not joined yet");
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
