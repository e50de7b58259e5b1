/*
 * Converts Timestamp or DateValue column values to text using the column's dateFormat and
 * timeZone; null stays null and any other type throws an OperationException.
 */
package GalviLin;

import java.sql.Timestamp;

class TimestampValueCast implements ValueCast
{
  public TimestampValueCast() {}
  
  @Override
  public Object cast(Object val, ColumnInfo format) throws Exception
  {
    if (val == null) {
      return null;
    }
    // The built-in pattern applies only when the column's dateFormat is empty; format must be
    // non-null once val is non-null, since its fields are read here.
    String formatStr = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    if (!RsbUtils.isEmpty(format.dateFormat)) {
      formatStr = format.dateFormat;
    }
    
    if ((val instanceof Timestamp)) {
      return new DateValue(((Timestamp)val).getTime()).format(formatStr, format.timeZone);
    }
    
    if ((val instanceof DateValue)) {
      return ((DateValue)val).format(formatStr, format.timeZone);
    }
    

    throw new OperationException("TimeStampValueCast", "The column type() is not the same as the object type(" + val.getClass().getName() + ")");
  }
}
