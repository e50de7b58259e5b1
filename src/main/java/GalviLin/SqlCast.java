/*
 * Resolves the target type name to a java.sql.Types code through a table of names, then converts
 * the evaluated value to the matching Java class; getTypeInfo reports the same code, so a cast's
 * declared type and its values agree.
 */
package GalviLin;

import java.sql.Types;
import java.util.List;

/**
 * CAST(value AS type): the value in the type named by the second argument, e.g. 'INT' or
 * 'VARCHAR(20)' (the size is not applied). NULL stays NULL.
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
		// The type is resolved before the value, so a bad type name or argument count fails even
		// when the value is NULL.
		int type = typeCode(ctx);
		Object value = args.get(0).evaluate(ctx, row);
		if (value == null) {
			return null;
		}
		try {
			return cast(value, type);
		} catch (NumberFormatException ex) {
			throw new Exception("The value [" + value + "] is not a number.");
		}
	}

	private static Object cast(Object value, int type) {
		switch (type) {
		case Types.VARCHAR:
			return value.toString();
		case Types.INTEGER:
			// intValue drops the fraction, so CAST(3.9 AS INT) is 3.
			return Integer.valueOf(toDecimal(value).intValue());
		case Types.BIGINT:
			return Long.valueOf(toDecimal(value).longValue());
		case Types.DOUBLE:
			return Double.valueOf(toDecimal(value).doubleValue());
		case Types.DECIMAL:
			return toDecimal(value);
		case Types.BOOLEAN:
			return toBoolean(value);
		default:
			// Only the date names reach this branch, as every other code in the table has its own
			// case.
			return ValueConverter.toDate(value, null);
		}
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, typeCode(ctx));
	}

	/** The java.sql.Types code of the type name. */
	private int typeCode(ExecutionContext ctx) throws Exception {
		if (args.size() != 2) {
			throw new Exception("The function 'CAST' takes a value and a type.");
		}
		// The type argument is evaluated with no row, so it must not depend on a column;
		// 'varchar(20)' becomes VARCHAR.
		String name = String.valueOf(args.get(1).evaluate(ctx, null)).trim().toUpperCase();
		if (name.indexOf('(') >= 0) {
			name = name.substring(0, name.indexOf('(')).trim();
		}
		String[] names = { "VARCHAR", "NVARCHAR", "CHAR", "NCHAR", "TEXT", "STRING", "INT", "INTEGER", "SMALLINT", "TINYINT", "BIGINT",
			"LONG", "FLOAT", "DOUBLE", "REAL", "DECIMAL", "NUMERIC", "BIT", "BOOLEAN", "BOOL", "DATE", "DATETIME", "DATETIME2", "TIMESTAMP" };
		// Parallel to names by index: the two arrays must keep the same length and order.
		int[] codes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
			Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DECIMAL, Types.DECIMAL,
			Types.BOOLEAN, Types.BOOLEAN, Types.BOOLEAN, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return codes[i];
			}
		}
		throw new Exception("Unknown type '" + name + "' in CAST.");
	}
}
