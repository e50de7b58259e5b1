package GalviLin;

import java.sql.Types;

/**
 * left AND right, left OR right, with SQL's NULL (unknown) logic: FALSE AND NULL is FALSE,
 * TRUE OR NULL is TRUE, the other mixes with NULL are NULL.
 */
public class SqlBinary extends AbstractSqlExpression {
	private final SqlExpression left;
	private final Operator operator;
	private final SqlExpression right;

	public SqlBinary(SqlExpression left, Operator operator, SqlExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Boolean a = toBoolean(left.evaluate(ctx, row));
		// The side that decides alone: FALSE for AND, TRUE for OR.
		Boolean decides = Boolean.valueOf(operator == Operator.Or);
		if (decides.equals(a)) {
			return a;
		}
		Boolean b = toBoolean(right.evaluate(ctx, row));
		if (decides.equals(b)) {
			return b;
		}
		return a == null || b == null ? null : a;
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) {
		return typeInfo(ctx, Types.BOOLEAN);
	}
}
