package GalviLin;

import java.util.Hashtable;

/**
 * Where SQL expressions are evaluated: the connection, the columns of the rows and the SQL
 * functions, found by name in any case.
 */
public class ExecutionContext {
	private static final Hashtable<String, FunctionDefinition> functions = new Hashtable<String, FunctionDefinition>();

	static {
		functions.put("ATN2", new Atan2Function());
		functions.put("COS", new CosFunction());
		functions.put("DATEDIFF", new DateDiffFunction());
		functions.put("DATETIME2FROMPARTS", new Datetime2FromPartsFunction());
		functions.put("DAY", new DayFunction());
		functions.put("REPLICATE", new ReplicateFunction());
		functions.put("STRTODATE", new StrToDateFunction());
	}

	private final ConnectionSettings connection;
	private final ColumnMeta[] columns;

	/**
	 * @param columns the columns of the rows the expressions read
	 */
	public ExecutionContext(ConnectionSettings connection, ColumnMeta[] columns) {
		this.connection = connection;
		this.columns = columns;
	}

	public ConnectionSettings getConnection() {
		return connection;
	}

	/** The function the call names, or null when there is none of that name. */
	public FunctionDefinition findFunction(FunctionNode function) {
		return functions.get(function.getName().toUpperCase());
	}

	/** The column named by the call's alias (its name when it has none), or null. */
	public ColumnMeta findColumn(FunctionNode function) {
		return findColumn(function.hasAlias() ? function.getAlias() : function.getName());
	}

	/** The column of that name in any case, or null. */
	public ColumnMeta findColumn(String name) {
		for (int i = 0; i < columns.length; i++) {
			if (RsbUtils.equalsIgnoreCaseNullSafe(columns[i].getColumnName(), name)) {
				return columns[i];
			}
		}
		return null;
	}
}
