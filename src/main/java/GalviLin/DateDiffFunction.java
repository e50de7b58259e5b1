/*
 * Evaluates the SQL DATEDIFF function, registered here with a BIGINT result type. evaluate checks
 * the arguments and returns null when either date is null. It then converts both dates to
 * DateValue, looks up the lowercased first argument in datePartCodes to get a part code, and calls
 * difference on the end date with a unit number chosen for that part. Unknown parts, microsecond
 * and nanosecond raise errors built by ErrorFactory.
 */
package GalviLin;

import java.sql.Types;
import java.util.Hashtable;

public class DateDiffFunction
  extends SqlFunction
{
  /**
   * Internal codes for date parts. datePartCodes maps names to these values (written there as
   * numbers), and the switch below takes them.
   */
  private static final int YEAR = 0;
  private static final int QUARTER = 1;
  private static final int MONTH = 2;
  private static final int DAY_OF_YEAR = 3;
  private static final int DAY = 4;
  private static final int WEEK = 5;
  private static final int WEEKDAY = 6;
  private static final int HOUR = 7;
  private static final int MINUTE = 8;
  private static final int SECOND = 9;
  private static final int MILLISECOND = 10;
  private static final int MICROSECOND = 11;
  private static final int NANOSECOND = 12;
  /**
   * Keys are lowercase names and abbreviations; evaluate lowercases its input before the lookup,
   * so "YYYY" matches "yyyy".
   */
  private static Hashtable datePartCodes;
  
  public DateDiffFunction()
  {
    super("DATEDIFF", Types.BIGINT, 3, 3);
  }
  
  @Override
  public Object evaluate(EvaluationContext context, Object[] arguments)
    throws Exception {
    // Runs before any argument is indexed.
    checkArguments(arguments);
    

    // A null date returns null before the date part is checked, so a null date part with a null
    // date gives null rather than an error.
    if ((isNull(arguments[1])) || (isNull(arguments[2]))) {
      return null;
    }
    
    DateValue startDate = ValueConverter.toDate(arguments[1], new DateValue(0L));
    DateValue endDate = ValueConverter.toDate(arguments[2], new DateValue(0L));
    
    // The date part is checked only after both dates were converted, so conversion failures
    // surface before this error.
    if (isNull(arguments[0])) {
      Object[] fArgs = { getName() };
      throw ErrorFactory.create("Function", ErrorFactory.localize("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), fArgs);
    }
    
    // Example: "MM" becomes "mm", which maps to code 2 and takes the month branch.
    String datePart = ValueConverter.toText(arguments[0], "").toLowerCase();
    
    // -1 matches no case, so an unknown name falls through the switch to the invalid-date-part
    // error below.
    int datePartDescriptor = -1;
    if (datePartCodes.containsKey(datePart)) {
      datePartDescriptor = ((Integer)datePartCodes.get(datePart)).intValue();
    }
    
    // Day of year, day and weekday all pass 0 to difference, so those three parts give the same result.
    switch (datePartDescriptor)
    {
    case YEAR: 
      // difference is called on the end date with the start date as argument, so the argument
      // order of DATEDIFF sets which date is the receiver.
      return endDate.difference(startDate, 8);
    case QUARTER: 
      return endDate.difference(startDate, 7);
    case MONTH: 
      return endDate.difference(startDate, 6);
    case DAY_OF_YEAR: 
      return endDate.difference(startDate, 0);
    case DAY: 
      return endDate.difference(startDate, 0);
    case WEEK: 
      return endDate.difference(startDate, 5);
    case WEEKDAY: 
      return endDate.difference(startDate, 0);
    case HOUR: 
      return endDate.difference(startDate, 1);
    case MINUTE: 
      return endDate.difference(startDate, 2);
    case SECOND: 
      return endDate.difference(startDate, 3);
    case MILLISECOND: 
      return endDate.difference(startDate, 4);
    case MICROSECOND: 
      // Microsecond and nanosecond names are recognised in the table but always raise an error
      // here.
      Object[] usFArgs = new Object[0];
      throw ErrorFactory.create("Function", ErrorFactory.localize("Microsecond is not yet supported."), usFArgs);
    case NANOSECOND: 
      Object[] nsFArgs = new Object[0];
      throw ErrorFactory.create("Function", ErrorFactory.localize("Nanosecond is not yet supported."), nsFArgs);
    }
    
    // The unmatched, lowercased date part is placed into the message.
    Object[] nsFArgs = { datePart };
    throw ErrorFactory.create("Function", ErrorFactory.localize("Invalid date part string [{0}],", nsFArgs), new Object[0]);
  }
  
  /**
   * Java runs static initializers in textual order, so this block must create the table before the
   * next block fills it.
   */
  static
  {
    datePartCodes = new Hashtable();
  }
  
  static
  {
    // Short aliases do not always follow the long names: "y" maps to day of year, "m" to month and
    // "n" to minute.
    datePartCodes.put("year", Integer.valueOf(0));
    datePartCodes.put("yy", Integer.valueOf(0));
    datePartCodes.put("yyyy", Integer.valueOf(0));
    
    datePartCodes.put("quarter", Integer.valueOf(1));
    datePartCodes.put("qq", Integer.valueOf(1));
    datePartCodes.put("q", Integer.valueOf(1));
    
    datePartCodes.put("month", Integer.valueOf(2));
    datePartCodes.put("mm", Integer.valueOf(2));
    datePartCodes.put("m", Integer.valueOf(2));
    
    datePartCodes.put("dayofyear", Integer.valueOf(3));
    datePartCodes.put("dy", Integer.valueOf(3));
    datePartCodes.put("y", Integer.valueOf(3));
    
    datePartCodes.put("day", Integer.valueOf(4));
    datePartCodes.put("dd", Integer.valueOf(4));
    datePartCodes.put("d", Integer.valueOf(4));
    
    datePartCodes.put("week", Integer.valueOf(5));
    datePartCodes.put("wk", Integer.valueOf(5));
    datePartCodes.put("ww", Integer.valueOf(5));
    
    datePartCodes.put("weekday", Integer.valueOf(6));
    datePartCodes.put("dw", Integer.valueOf(6));
    
    datePartCodes.put("hour", Integer.valueOf(7));
    datePartCodes.put("hh", Integer.valueOf(7));
    
    datePartCodes.put("minute", Integer.valueOf(8));
    datePartCodes.put("mi", Integer.valueOf(8));
    datePartCodes.put("n", Integer.valueOf(8));
    
    datePartCodes.put("second", Integer.valueOf(9));
    datePartCodes.put("ss", Integer.valueOf(9));
    datePartCodes.put("s", Integer.valueOf(9));
    
    datePartCodes.put("millisecond", Integer.valueOf(10));
    datePartCodes.put("ms", Integer.valueOf(10));
    
    datePartCodes.put("microsecond", Integer.valueOf(11));
    datePartCodes.put("mcs", Integer.valueOf(11));
    
    datePartCodes.put("nanosecond", Integer.valueOf(12));
    datePartCodes.put("ns", Integer.valueOf(12));
  }
}
