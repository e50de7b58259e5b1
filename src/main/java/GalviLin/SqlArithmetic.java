/*
 * Evaluates both operands, turns them into BigDecimal with toDecimal, applies the operator in
 * decimal arithmetic and narrows the result back to Long or Double, while getTypeInfo predicts the
 * result type from the operands' declared JDBC type codes.
 */
package GalviLin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;

/**
 * left op right over numbers; + of a text that is not a number joins the two texts. Whole numbers
 * give a whole number (7 / 2 is 3), others a double. A NULL side gives NULL.
 */
public class SqlArithmetic extends AbstractSqlExpression {
	private final SqlExpression left;
	private final ArithmeticOperator operator;
	private final SqlExpression right;

	public SqlArithmetic(SqlExpression left, ArithmeticOperator operator, SqlExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		// Both sides are evaluated before the NULL check, so the right side runs even when the
		// left is NULL.
		Object a = left.evaluate(ctx, row);
		Object b = right.evaluate(ctx, row);
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x;
		BigDecimal y;
		try {
			x = toDecimal(a);
			y = toDecimal(b);
		} catch (NumberFormatException ex) {
			// When either side cannot be read as a decimal, only + falls back to joining the
			// texts, e.g. 'a' + 1 gives "a1".
			if (operator == ArithmeticOperator.PLUS) {
				return a.toString() + b.toString();
			}
			throw new Exception("The operator " + operator.getSymbol() + " needs numbers: [" + a + "], [" + b + "].");
		}
		// Judged by the runtime classes: Long 7 and Integer 2 are whole, but a Double or
		// BigDecimal on either side is not.
		boolean whole = isWhole(a) && isWhole(b);
		// Checked here because BigDecimal would otherwise throw ArithmeticException for a zero
		// divisor.
		if ((operator == ArithmeticOperator.DIVIDE || operator == ArithmeticOperator.MODULO) && y.signum() == 0) {
			throw new Exception("Divide by zero.");
		}
		BigDecimal r;
		switch (operator) {
		case PLUS:
			r = x.add(y);
			break;
		case MINUS:
			r = x.subtract(y);
			break;
		case MULTIPLY:
			r = x.multiply(y);
			break;
		case DIVIDE:
			// Whole division truncates toward zero (-7 / 2 is -3); other division rounds to 16
			// significant digits.
			r = whole ? x.divideToIntegralValue(y) : x.divide(y, MathContext.DECIMAL64);
			break;
		default:
			r = x.remainder(y);
		}
		// longValue keeps only the low 64 bits when a whole result is outside the long range.
		return whole ? (Object) Long.valueOf(r.longValue()) : (Object) Double.valueOf(r.doubleValue());
	}

	private static boolean isWhole(Object value) {
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	/** VARCHAR for + of a text, BIGINT when both sides are whole numbers, DOUBLE otherwise. */
	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		int a = left.getTypeInfo(ctx).code;
		int b = right.getTypeInfo(ctx).code;
		if (operator == ArithmeticOperator.PLUS && (a == Types.VARCHAR || b == Types.VARCHAR)) {
			return typeInfo(ctx, Types.VARCHAR);
		}
		// Any mix of INTEGER, BIGINT, SMALLINT and TINYINT gives BIGINT; INTEGER with DECIMAL
		// gives DOUBLE.
		boolean whole = (a == Types.INTEGER || a == Types.BIGINT || a == Types.SMALLINT || a == Types.TINYINT)
			&& (b == Types.INTEGER || b == Types.BIGINT || b == Types.SMALLINT || b == Types.TINYINT);
		return typeInfo(ctx, whole ? Types.BIGINT : Types.DOUBLE);
	}
}
