package GalviLin;

/**
 * The text of a query with its ? placeholders and the names of the parameters that fill them,
 * in order.
 */
public class StatementText {
	private String sql;
	private String[] parameterNames;

	public StatementText(String sql, String[] parameterNames) {
		this.sql = sql;
		this.parameterNames = parameterNames;
	}

	public String getSql() {
		return sql;
	}

	public String[] getParameterNames() {
		return parameterNames;
	}
}
