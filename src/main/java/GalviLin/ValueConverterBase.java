package GalviLin;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Base of the converters of a column's text values into values a connection takes: the source
 * driver reads the text, the target driver turns the value into the connection's own form.
 */
public abstract class ValueConverterBase {
	protected ColumnMeta column;
	protected TypeDriver sourceDriver;
	protected TypeDriver targetDriver;

	/**
	 * The driver of the values as text: numbers, booleans (true/false, yes/no, 1/0), dates in the
	 * formats DateValue.parse knows, a bare time of day (HH:mm[:ss[.fraction]]) on 1970-01-01 as
	 * java.sql.Time keeps it; an empty text of a type other than text is NULL.
	 */
	public static TypeDriver getVirtualDriver(DbConnection connection) {
		return new TypeDriver() {
			public Object parse(String data, int type, int length) {
				if (data == null || (data.length() == 0 && type != Types.VARCHAR && type != Types.CHAR)) {
					return null;
				}
				try {
					switch (type) {
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						return Integer.valueOf(data.trim());
					case Types.BIGINT:
						return Long.valueOf(data.trim());
					case Types.REAL:
					case Types.FLOAT:
					case Types.DOUBLE:
						return Double.valueOf(data.trim());
					case Types.NUMERIC:
					case Types.DECIMAL:
						return new BigDecimal(data.trim());
					case Types.BIT:
					case Types.BOOLEAN:
						return Boolean.valueOf(StringUtils.toBooleanOrDefault(data, false));
					case Types.TIME:
						String time = data.trim();
						return DateValue.parse(time.matches("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?") ? "1970-01-01 " + time : time);
					case Types.DATE:
					case Types.TIMESTAMP:
						return DateValue.parse(data);
					default:
						return data;
					}
				} catch (RuntimeException ex) {
					throw new RenderException("Convert", "The value [" + data + "] is not valid for the type " + type + ".", ex);
				}
			}

			public Object convert(Object value) {
				return value;
			}
		};
	}

	/**
	 * The driver of the connection's JDBC values: a date becomes a java.sql.Timestamp; the other
	 * values are taken as they are.
	 */
	public static TypeDriver getDriver(DbConnection connection) {
		return new TypeDriver() {
			public Object parse(String data, int type, int length) {
				return convert(getVirtualDriver(connection).parse(data, type, length));
			}

			public Object convert(Object value) {
				return value instanceof DateValue ? ((DateValue) value).toTimestamp() : value;
			}
		};
	}

	/** Sets the column and the two drivers. */
	public void init(ColumnMeta column, TypeDriver sourceDriver, TypeDriver targetDriver) {
		this.column = column;
		this.sourceDriver = sourceDriver;
		this.targetDriver = targetDriver;
	}

	/** The text value of the column as a value of the type (java.sql.Types). */
	public abstract Object convertValue(String data, int type, int length) throws RenderException;
}
