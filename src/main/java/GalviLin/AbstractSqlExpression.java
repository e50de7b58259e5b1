package GalviLin;

import java.math.BigDecimal;

/**
 * Base of the SQL expression nodes, with the value rules they share: SQL NULL is null, numbers
 * compare by value whatever their class, a text compared with a number or a date is read as one.
 */
public abstract class AbstractSqlExpression implements SqlExpression {
	/** The function the node calls; null for a node that calls none. */
	public FunctionDefinition getFunctionDefinition(ExecutionContext ctx) throws Exception {
		return null;
	}

	/** The type of the code with its default size, precision and scale. */
	protected static TypeInfo typeInfo(ExecutionContext ctx, int code) {
		int[] types = TypeResolver.resolve(ctx.getConnection(), code, null, null, null, false);
		return new TypeInfo(code, types[0], types[1], types[2]);
	}

	/** Compares two values that are not null: below 0, 0 or above 0. */
	protected static int compare(Object a, Object b) {
		if (a instanceof DateValue || b instanceof DateValue) {
			return ValueConverter.toDate(a, null).compareTo(ValueConverter.toDate(b, null));
		}
		if (a instanceof Number || b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a).booleanValue(), toBoolean(b).booleanValue());
		}
		return a.toString().compareTo(b.toString());
	}

	protected static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		return new BigDecimal(value.toString().trim());
	}

	/** A condition's value: null stays null (unknown), a number is true when not 0. */
	protected static Boolean toBoolean(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return Boolean.valueOf(((Number) value).doubleValue() != 0);
		}
		return Boolean.valueOf(StringUtils.toBooleanOrDefault(value.toString(), false));
	}
}
