/*
 * Evaluates DAY on its first argument: null gives null, otherwise the argument is converted to a
 * date and its day number is returned.
 */
package GalviLin;

import java.sql.Types;

public class DayFunction extends SqlFunction {
	public DayFunction() {
		super("DAY", Types.INTEGER, 1, 1);
	}
	
	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		checkArguments(args);
		
		if (isNull(args[0])) {
			return null;
		}
		
		return ValueConverter.toDate(args[0], DateValue.now()).getDay();
	}
}
