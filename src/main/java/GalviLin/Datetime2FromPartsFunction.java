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
			year = ValueConverter.toInt(args[0], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Year is not a valid value."));
		}

		int month = 0;
		try
		{
			month = ValueConverter.toInt(args[1], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Month is not a valid value."));
		}
	
		int day = 0;
		try 
		{
			day = ValueConverter.toInt(args[2], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Day is not a valid value."));
		}

		int hour = 0;
		try
		{
			hour = ValueConverter.toInt(args[3], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Hour is not a valid value."));
		}
		
		int minutes = 0;
		try
		{
			minutes = ValueConverter.toInt(args[4], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Minutes is not a valid value."));
		}
		
		int seconds = 0;
		try
		{
			seconds= ValueConverter.toInt(args[5], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Seconds is not a valid value."));
		}
		
		int fraction = 0;
		try
		{
			fraction = ValueConverter.toInt(args[6], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Fraction is not valid."));
		}
		
		int precision = 0;
		try
		{
			precision = ValueConverter.toInt(args[7], 0);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.create("Function", ErrorFactory.localize("Precision parameter is not valid."));
		}
		
		DateValue dateValue = new DateValue(year, month, day, hour, minutes, seconds);
		String nanoseconds = "" + fraction;
		// Precision sets how many fraction digits are used.
		if (precision <= 0)
		{
			// A precision of zero or below drops the fraction, so nanos stays 0.
			nanoseconds = "";
		}
		else if (precision < nanoseconds.length())
		{
			// Extra digits are truncated: fraction 12345 with precision 3 becomes "123".
			nanoseconds = nanoseconds.substring(0, precision);
		}

		long nanos = 0;
		try
		{
			// A failed conversion is swallowed and leaves nanos at 0.
			nanos = ValueConverter.toInt(nanoseconds, 0);
		}
		catch (Exception ex)
		{
		}

		// The digits count in units of 10^-precision seconds: fraction 5 with precision 3 is 5 ms,
		// with precision 7 it is 500 ns.
		for (int digits = precision; digits < 9; digits++)
		{
			nanos *= 10;
		}
		dateValue.setNanos(nanos); 			
		
		return dateValue;
	}
}
