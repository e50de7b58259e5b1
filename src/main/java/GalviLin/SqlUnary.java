/*
 * Turns the operand into a Boolean with toBoolean and inverts it, so NOT TRUE is FALSE; the result
 * type is always BOOLEAN.
 */
package GalviLin;

import java.sql.Types;

/**
 * NOT operand; NOT NULL is NULL.
 */
public class SqlUnary extends AbstractSqlExpression {
	private final SqlExpression operand;

	public SqlUnary(SqlExpression operand) {
		this.operand = operand;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Boolean value = toBoolean(operand.evaluate(ctx, row));
		return value == null ? null : Boolean.valueOf(!value.booleanValue());
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) {
		return typeInfo(ctx, Types.BOOLEAN);
	}
}
