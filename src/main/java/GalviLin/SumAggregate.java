package GalviLin;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * SUM(x): the sum of x over the rows of a group: the rows the cursor has left; NULL
 * values are skipped, and a group with none gives NULL.
 */
public class SumAggregate extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SumAggregate(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		BigDecimal sum = null;
		while (row.next()) {
			Object value = args.get(0).evaluate(ctx, row);
			if (value != null) {
				sum = sum == null ? toDecimal(value) : sum.add(toDecimal(value));
			}
		}
		return sum;
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, Types.DECIMAL);
	}
}
