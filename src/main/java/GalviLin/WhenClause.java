/*
 * Pairs a condition with its result expression in final fields, fixed by the constructor and only
 * read afterwards through the two getters.
 */
package GalviLin;

/**
 * WHEN condition THEN result of a CASE.
 */
public class WhenClause {
	private final SqlExpression condition;
	private final SqlExpression result;

	public WhenClause(SqlExpression condition, SqlExpression result) {
		this.condition = condition;
		this.result = result;
	}

	public SqlExpression getCondition() {
		return condition;
	}

	public SqlExpression getResult() {
		return result;
	}
}
