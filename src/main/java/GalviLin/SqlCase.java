package GalviLin;

import java.util.List;

/**
 * CASE [operand] WHEN ... THEN ... [ELSE ...] END. Without an operand the first clause whose
 * condition is TRUE gives the result; with one, the first whose value equals the operand's (NULL
 * equals nothing). No match and no ELSE give NULL.
 */
public class SqlCase extends AbstractSqlExpression {
	private final FunctionNode function;
	private final SqlExpression operand;
	private final List<WhenClause> whenClauses;
	private final WhenClause elseClause;

	public SqlCase(FunctionNode function, SqlExpression operand, List<WhenClause> whenClauses, WhenClause elseClause) {
		this.function = function;
		this.operand = operand;
		this.whenClauses = whenClauses;
		this.elseClause = elseClause;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		Object value = operand == null ? null : operand.evaluate(ctx, row);
		for (int i = 0; i < whenClauses.size(); i++) {
			WhenClause clause = whenClauses.get(i);
			Object when = clause.getCondition().evaluate(ctx, row);
			boolean matches = operand == null ? Boolean.TRUE.equals(toBoolean(when))
				: value != null && when != null && compare(value, when) == 0;
			if (matches) {
				return clause.getResult().evaluate(ctx, row);
			}
		}
		return elseClause == null ? null : elseClause.getResult().evaluate(ctx, row);
	}

	/** The type of the first result whose type is known. */
	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		TypeInfo type = null;
		for (int i = 0; i < whenClauses.size() && (type == null || type.code == -99); i++) {
			type = whenClauses.get(i).getResult().getTypeInfo(ctx);
		}
		if ((type == null || type.code == -99) && elseClause != null) {
			type = elseClause.getResult().getTypeInfo(ctx);
		}
		return type == null ? typeInfo(ctx, -99) : type;
	}
}
