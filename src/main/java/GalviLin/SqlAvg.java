package GalviLin;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * AVG(x): the average of x over the rows of a group: the rows the cursor has left; NULL
 * values are skipped, and a group with none gives NULL.
 */
public class SqlAvg extends AbstractSqlExpression {
	private final FunctionNode function;
	private final List<SqlExpression> args;

	public SqlAvg(FunctionNode function, List<SqlExpression> args) {
		this.function = function;
		this.args = args;
	}

	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		while (row.next()) {
			Object value = args.get(0).evaluate(ctx, row);
			if (value != null) {
				sum = sum.add(toDecimal(value));
				count++;
			}
		}
		return count == 0 ? null : Double.valueOf(sum.doubleValue() / count);
	}

	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		return typeInfo(ctx, Types.DOUBLE);
	}
}
