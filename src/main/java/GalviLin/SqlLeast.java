package GalviLin;

import java.util.List;

/**
 * LEAST(a, b, ...): the smallest of the values that are not NULL; NULL when all are.
 */
public class SqlLeast extends SqlGreatest {

	public SqlLeast(FunctionNode function, List<SqlExpression> args) {
		super(function, args, -1);
	}
}
