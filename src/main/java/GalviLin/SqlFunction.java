package GalviLin;

/**
 * Base of the SQL functions that take typed values: name, result type and the allowed number of
 * arguments.
 */
public abstract class SqlFunction implements FunctionDefinition {
	private final String name;
	private final int typeCode;
	private final int minArgs;
	private final int maxArgs;

	/**
	 * @param jdbcType the java.sql.Types code of the result
	 * @param maxArgs the most arguments, -1 for no limit
	 */
	protected SqlFunction(String name, int jdbcType, int minArgs, int maxArgs) {
		this.name = name;
		this.typeCode = jdbcType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	@Override
	public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

	public String getName() {
		return name;
	}

	@Override
	public int getTypeCode() {
		return typeCode;
	}

	@Override
	public boolean isColumnRef() {
		return false;
	}

	@Override
	public boolean isVariadic() {
		return minArgs != maxArgs;
	}

	/** Throws when the number of arguments is outside the function's range. */
	protected void checkArguments(Object[] args) {
		int count = args == null ? 0 : args.length;
		if (count < minArgs || (maxArgs >= 0 && count > maxArgs)) {
			throw ErrorFactory.create("Function", ErrorFactory.localize("Wrong number of arguments for function [{0}]: {1} given."),
				new Object[] { name, Integer.valueOf(count) });
		}
	}

	/** True for SQL NULL. */
	protected boolean isNull(Object value) {
		return value == null;
	}
}
