package GalviLin;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The divide formatter: the numeric attribute value divided by the parameter (2 by default).
 */
public class DivideFormatter extends FormatterBase implements AttributeFormatter
{

	/**
	 * The formatter's info block.
	 */
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | " + TextHelper.nameOf(this) + "([value])]' desc='Returns the result of dividing the numeric attribute value by the specified value of the parameter.'>"
		      + "<ns prefix='Math'             name='http://www.formatters.example/formatters/math' />"
		      + "<input name='value' desc='The optional numeric value to divide the numeric attribute value by. Default is 2.' default='2'/>"
		      + "<output desc='The results of dividing the numeric attribute value with the specified parameter value.'/>"
		      + "</rsb:info>";
	}

	/**
	 * The value divided by the parameter, to ten decimal places.
	 */
	@Override
	public String format(String text, String[] params) throws RenderException
	{
		// the attribute value, zero if it is not numeric
		BigDecimal value = TextHelper.toDecimal(text, BigDecimal.ZERO);

		// the divisor, 2 unless given as parameter
		BigDecimal divisor = BigDecimal.valueOf(2);
		if (params != null && params.length > 0)
		{
			// A non-numeric parameter keeps the divisor at 2.
			divisor = TextHelper.toDecimal(params[0], divisor);
		}

		// divide with 10 decimal places, rounding half up
		value = value.divide(divisor, 10, RoundingMode.HALF_UP);
		// Example: 1 with divide(3) gives 0.3333333333. A parameter of 0 makes divide throw
		// ArithmeticException, which is not wrapped.
		return TextHelper.formatNumber(value.doubleValue());
	}

}
