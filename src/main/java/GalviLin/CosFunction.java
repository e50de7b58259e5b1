/*
 * Implements the COS function: evaluate parses the first argument as a double and returns Math.cos
 * of it, read as radians, as text.
 */
package GalviLin;

/**
 * A java implementation of the COS function
 */
public class CosFunction extends FunctionBase
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='COS ( float_expression )' desc='Returns the trigonometric cosine of the specified angle in radians in the specified expression.'>" +
		"<ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression' desc='The float expression of the specified angle in radians.' required='true' /><output desc='The trigonometric cosine of the angle.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws RenderException
	{
		// Only a missing argument is rejected; any arguments after the first are ignored.
		if (args.length < 1)
		{
			throw ErrorFactory.create("COS", "You must set one parameter.", new Object[0]);
		}
		double[] num = new double[1];
		if (!NumericArgs.tryParseDouble(args[0], num))
			NumericArgs.invalidNumber("COS", args[0]);
		// String concatenation formats the double, so COS(0) gives "1.0".
		return "" + Math.cos(num[0]);
	}

}
