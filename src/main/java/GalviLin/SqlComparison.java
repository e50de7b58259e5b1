package GalviLin;

import java.sql.Types;

/**
 * left op right. A NULL side makes the result NULL (unknown), but for IS NOT, which is true when
 * the two differ with NULL counting as a value of its own (x IS NOT NULL).
 */
public class SqlComparison extends AbstractSqlExpression {
	private final SqlExpression left;
	private final ComparisonOperator operator;
	private final SqlExpression right;

	public SqlComparison(SqlExpression left, ComparisonOperator operator, SqlExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Object a = left.evaluate(ctx, row);
		Object b = right.evaluate(ctx, row);
		if (operator == ComparisonOperator.IS_NOT) {
			return Boolean.valueOf(a == null || b == null ? a != b : compare(a, b) != 0);
		}
		if (a == null || b == null) {
			return null;
		}
		int c = compare(a, b);
		switch (operator) {
		case EQUAL:
			return Boolean.valueOf(c == 0);
		case NOT_EQUAL:
			return Boolean.valueOf(c != 0);
		case BIGGER:
			return Boolean.valueOf(c > 0);
		case BIGGER_EQUAL:
			return Boolean.valueOf(c >= 0);
		case SMALLER:
			return Boolean.valueOf(c < 0);
		default:
			return Boolean.valueOf(c <= 0);
		}
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) {
		return typeInfo(ctx, Types.BOOLEAN);
	}
}
