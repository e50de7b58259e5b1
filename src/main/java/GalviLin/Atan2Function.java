/*
 * Implements the two-argument ATN2 function: getInfo returns its markup description, and evaluate
 * parses both text arguments as doubles and returns Math.atan2 of them as text.
 */
package GalviLin;

/**
 * A java implementation of the ATN2 function
 */
public class Atan2Function extends FunctionBase
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='ATN2 ( float_expression1 , float_expression2 )' desc='Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions.'>" +
		"<ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression1' desc='The float expression that is the y-coordinate.' required='true' /><input name='float_expression2' desc='The float expression that is the x-coordinate.' required='true' /><output desc='The angle in radians between the two coordinates.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws RenderException
	{
		// Exactly two arguments are accepted, so one argument or three both raise the error.
		if (args.length != 2)
		{
			throw ErrorFactory.create("ATN2", "Two parameters are required.", new Object[0]);
		}
		// The one-element array is tryParseDouble's output slot and is reused for both parses, so
		// rdY must be copied out before the second parse overwrites num[0].
		double[] num = new double[1];
		if (!NumericArgs.tryParseDouble(args[0], num))
			NumericArgs.invalidNumber("ATN2", args[0]);
		double rdY = num[0];
		if (!NumericArgs.tryParseDouble(args[1], num))
			NumericArgs.invalidNumber("ATN2", args[1]);
		double rdX = num[0];
		// Argument order is (y, x), as Math.atan2 expects: the result is -π to π; ATN2(1, 1) gives
		// 0.7853981633974483.
		return "" + Math.atan2(rdY, rdX);
	}

}
