package GalviLin;

import java.sql.Types;
import java.util.List;

/**
 * _ROW_NUMBER_(): the number of the row in the result: 1 for the first row it is evaluated
 * over, then 2, 3 ...
 */
public class SqlRowNumber extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;
	private long rows;

	public SqlRowNumber(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		return Long.valueOf(++rows);
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, Types.BIGINT);
	}
}
