/*
 * Repeats the text of its first argument as many times as its second, e.g. ('ab', 3) gives
 * "ababab".
 */
package GalviLin;

import java.sql.Types;

public class ReplicateFunction extends SqlFunction {
	public ReplicateFunction() {
		super("REPLICATE", Types.VARCHAR, 2, 2);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		checkArguments(args);
		
		// A null value yields an empty string, while a count below 1 yields null.
		if (isNull(args[0])) {
			return "";
		}

		int count = ValueConverter.toInt(args[1], 0);
		if (count < 1) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		String value = ValueConverter.toText(args[0], null);
		while (count > 0) {
			buffer.append(value);
			count--;
		}
		
		return buffer.toString();
	}
}
