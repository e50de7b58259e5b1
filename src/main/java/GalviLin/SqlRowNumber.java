package GalviLin;

import java.util.List;

/**
 * _ROW_NUMBER_(): the number of the row in the result.
 */
public class SqlRowNumber extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlRowNumber(FunctionNode function, List<SqlExpression> args) {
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
