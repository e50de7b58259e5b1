/*
 * Holds a fixed value that evaluate returns for every row, and maps the value's Java class to a
 * java.sql.Types code for its type info.
 */
package GalviLin;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A constant.
 */
public class LiteralValue extends AbstractSqlExpression {
	/** The condition of a CASE's ELSE. */
	public static final LiteralValue ALWAYS_TRUE = new LiteralValue(Boolean.TRUE);

	private final Object value;

	public LiteralValue(Object value) {
		this.value = value;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) {
		return value;
	}

	/** The type of the value's class; -99 (unknown) for NULL. */
	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) {
		// Any class not matched below, such as Character, also keeps -99.
		int code = -99;
		if (value instanceof String) {
			code = Types.VARCHAR;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			code = Types.INTEGER;
		} else if (value instanceof Long) {
			code = Types.BIGINT;
		} else if (value instanceof Double || value instanceof Float) {
			code = Types.DOUBLE;
		} else if (value instanceof BigDecimal) {
			code = Types.DECIMAL;
		} else if (value instanceof Boolean) {
			code = Types.BOOLEAN;
		} else if (value instanceof DateValue) {
			code = Types.TIMESTAMP;
		}
		return typeInfo(ctx, code);
	}
}
