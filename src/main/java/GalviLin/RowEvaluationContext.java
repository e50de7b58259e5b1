package GalviLin;

import java.util.List;

/**
 * The context of a function evaluated over a row: the connection the row comes from and the
 * function's argument expressions.
 */
public class RowEvaluationContext extends EvaluationContext {
	private final RowSource source;
	private final List<SqlExpression> args;

	public RowEvaluationContext(RowSource source, List<SqlExpression> args) {
		this.source = source;
		this.args = args;
	}
}
