package GalviLin;

/**
 * Number arguments of the string functions.
 */
public class NumericArgs {
	/**
	 * Parses the text as a double into result[0]; false (and result untouched) when it is null or
	 * not a number.
	 */
	public static boolean tryParseDouble(String text, double[] result) {
		if (text == null) {
			return false;
		}
		try {
			result[0] = Double.parseDouble(text.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** Throws the error of a function argument that is not a number. */
	public static void invalidNumber(String function, String argument) {
		throw ErrorFactory.create(function, "The argument [{0}] of function [{1}] is not a valid number.", new Object[] { argument, function });
	}
}
