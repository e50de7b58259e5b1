package GalviLin;

import java.sql.Types;

public class Datetime2FromPartsFunction extends SqlFunction
{
	/**
	 * Creates the DATETIME2FROMPARTS function, which takes eight arguments.
	 */
	public Datetime2FromPartsFunction()
	{
		super("DATETIME2FROMPARTS", Types.TIMESTAMP, 8, 8);
	}
	
	/**
	 * Generate a timestamp based on the passed in value parameters.
	 * 
	 * @param context environment object.
	 * @param args value parameters.
	 */
	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception
	{
		// The constructor fixes the argument count at exactly eight.
		checkArguments(args);
		
		int year = 0;
		try
		{
			// Each argument is converted separately, so the error names the part that failed.
			year = TypeConverter.toInt(args[0], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Year is not a valid value."));
		}

		int month = 0;
		try
		{
			month = TypeConverter.toInt(args[1], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Month is not a valid value."));
		}
	
		int day = 0;
		try 
		{
			day = TypeConverter.toInt(args[2], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Day is not a valid value."));
		}

		int hour = 0;
		try
		{
			hour = TypeConverter.toInt(args[3], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Hour is not a valid value."));
		}
		
		int minutes = 0;
		try
		{
			minutes = TypeConverter.toInt(args[4], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Minutes is not a valid value."));
		}
		
		int seconds = 0;
		try
		{
			seconds= TypeConverter.toInt(args[5], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Seconds is not a valid value."));
		}
		
		int fraction = 0;
		try
		{
			fraction = TypeConverter.toInt(args[6], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Fraction is not valid."));
		}
		
		int precision = 0;
		try
		{
			precision = TypeConverter.toInt(args[7], 0);
		}
		catch (Exception ex)
		{
			throw FunctionErrors.error("Function", FunctionErrors.localize("Precision parameter is not valid."));
		}
		
		DateValue dateValue = new DateValue(year, month, day, hour, minutes, seconds);
		String nanoseconds = "" + fraction;
		// Precision sets how many fraction digits are used. Fraction 5 with precision 3 is padded
		// to "500".
		if (precision > nanoseconds.length())
		{
			int addZeros = precision - nanoseconds.length();
			while (addZeros > 0)
			{
				nanoseconds += "0";
				--addZeros;
			}
		}
		else if (precision <= 0)
		{
			// A precision of zero or below drops the fraction, so nanos stays 0.
			nanoseconds = "";
		}
		else
		{
			// Extra digits are truncated: fraction 12345 with precision 3 becomes "123". A
			// precision equal to the digit count keeps them all.
			nanoseconds = nanoseconds.substring(0, precision);
		}

		long nanos = 0;
		try
		{
			// A failed conversion is swallowed and leaves nanos at 0.
			nanos = TypeConverter.toInt(nanoseconds, 0);
		}
		catch (Exception ex)
		{
		}

		// The adjusted digit string is used as the nanos value directly, so fraction 5 with
		// precision 7 sets 5000000.
		dateValue.setNanos(nanos); 			
		
		return dateValue;
	}
}
