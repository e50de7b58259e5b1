package GalviLin;

import java.sql.Types;

/**
 * Size, precision and scale of a java.sql.Types code.
 */
public class TypeResolver {
	/**
	 * {size, precision, scale} of the type: the given ones where not null, else the type's
	 * defaults. With strict an unknown type code is an error; otherwise it gets {0, 0, 0}.
	 */
	public static int[] resolve(ConnectionSettings connection, int type, Integer size, Integer precision, Integer scale, boolean strict) {
		int[] result;
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			result = new int[] { 1, 1, 0 };
			break;
		case Types.TINYINT:
			result = new int[] { 3, 3, 0 };
			break;
		case Types.SMALLINT:
			result = new int[] { 5, 5, 0 };
			break;
		case Types.INTEGER:
			result = new int[] { 10, 10, 0 };
			break;
		case Types.BIGINT:
			result = new int[] { 19, 19, 0 };
			break;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			result = new int[] { 15, 15, 0 };
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			result = new int[] { 38, 38, 10 };
			break;
		case Types.DATE:
			result = new int[] { 10, 10, 0 };
			break;
		case Types.TIME:
			result = new int[] { 16, 16, 7 };
			break;
		case Types.TIMESTAMP:
			result = new int[] { 27, 27, 7 };
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
			result = new int[] { 2000, 2000, 0 };
			break;
		default:
			if (strict) {
				throw new IllegalArgumentException("Unknown type code " + type + ".");
			}
			result = new int[] { 0, 0, 0 };
		}
		if (size != null) {
			result[0] = size.intValue();
		}
		if (precision != null) {
			result[1] = precision.intValue();
		}
		if (scale != null) {
			result[2] = scale.intValue();
		}
		return result;
	}
}
