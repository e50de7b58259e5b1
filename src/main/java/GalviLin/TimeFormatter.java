/*
 * For VARCHAR targets, reads the value as a date and formats its time as HH:mm:ss, switching to
 * the fractional pattern when milliseconds are above zero; a null read gives null, and other
 * target types go to the base formatter.
 */
package GalviLin;

import java.sql.Types;

class TimeFormatter extends BaseFormatter {
	public TimeFormatter(ValueSource source, ColumnMeta column) {
		super(source, column);
	}

	@Override
	public Object getValue(String value, int columnIndex, int targetDataType) throws OperationException {
		if (targetDataType == Types.VARCHAR) {
			DateValue dval = (DateValue) source.read(value, column.getSubType(), columnIndex); 
			
			String fmt = "HH:mm:ss";
			if (dval != null && dval.getMillis() > 0) {
				fmt = "HH:mm:ss.fff";
			}
			
			return dval == null ? null : dval.format(fmt);
		}
		
		return super.getValue(value, columnIndex, targetDataType);
	}
}
