package GalviLin;

import java.sql.Types;

/**
 * Base of the SQL functions written over text: the arguments come in as text and the result goes
 * out as text.
 */
public abstract class FunctionBase implements FunctionDefinition {
	/** The function's description as an rsb:info block. */
	public abstract String getInfo();

	public abstract String evaluate(String[] args) throws RenderException;

	/** Passes the arguments on as text; a NULL argument as null. */
	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		String[] texts = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			texts[i] = ValueConverter.toText(args[i], null);
		}
		return evaluate(texts);
	}

	@Override
	public boolean isColumnRef() {
		return false;
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	public int getTypeCode() {
		return Types.VARCHAR;
	}
}
