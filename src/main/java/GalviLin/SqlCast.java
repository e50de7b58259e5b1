package GalviLin;

import java.util.List;

/**
 * CAST(value AS type): the value in the type named.
 */
public class SqlCast extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlCast(FunctionNode function, List<SqlExpression> args) {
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
