/*
 * Turns a parsed expression tree into evaluable SqlExpression nodes by recursion: convert
 * dispatches on the node class, converting children first and dropping parentheses, and sends
 * function nodes to convertFunction. That method builds CASE from its argument layout, maps a set
 * of names to dedicated nodes and wraps any other name in a FunctionCallExpression resolved at
 * evaluation time. buildLiteral, buildCaseExpression and convertFunction are protected hooks for
 * subclasses.
 */
package GalviLin;

import java.util.ArrayList;
import java.util.List;

public class SqlExpressionConverter implements ExpressionConverter {
	/**
	 * The converter declares no instance fields, so this one instance can serve every conversion.
	 */
	public static SqlExpressionConverter INSTANCE = new SqlExpressionConverter();
	
	@Override
	public SqlExpression convert(Type expr) throws Exception {
		// The first matching instanceof test wins, so a node class that extended two of these
		// types would take the earlier branch.
		if (expr instanceof ArithmeticExpression) {
			ArithmeticExpression arithmeticExpression = (ArithmeticExpression)expr;
			SqlExpression left = convert(arithmeticExpression.getLeft());
			ArithmeticOperator operator = arithmeticExpression.getOperator();
			
			SqlExpression right = convert(arithmeticExpression.getRight());
			
			return new SqlArithmetic(left, operator, right);
		} else if (expr instanceof Comparison) {
			Comparison comparison = (Comparison)expr;
			SqlExpression left = convert(comparison.getLeft());
			ComparisonOperator operator = comparison.getOperator();
			
			SqlExpression right = convert(comparison.getRight());
			
			return new SqlComparison(left, operator, right);
		} else if (expr instanceof FunctionNode) {
			return convertFunction((FunctionNode)expr);
		} else if (expr instanceof ColumnRef) {
			ColumnRef columnRef = (ColumnRef) expr;
			return new SqlColumnRef(columnRef);
		} else if (expr instanceof Literal) {
			return buildLiteral((Literal)expr);
		} else if (expr instanceof ParenthesizedExpression) {
			// Grouping survives in the tree shape, so the parentheses node itself is dropped.
			return convert(((ParenthesizedExpression) expr).getInner());
		} else if (expr instanceof UnaryExpression) {
			return new SqlUnary(convert(((UnaryExpression) expr).getOperand()));
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression binaryExpression = (BinaryExpression) expr;
			SqlExpression left = convert(binaryExpression.getLeft());
			Operator operator = binaryExpression.getOperator();
			
			SqlExpression right = convert(binaryExpression.getRight());
			
			return new SqlBinary(left, operator, right);
		}
		
		// A null node also ends here, because instanceof is false for null.
		throw new Exception("Unsupported expression.");
	}

	/**
	 * Arguments are laid out as operand or null, then WHEN/THEN pairs, then an optional ELSE. For
	 * CASE x WHEN 1 THEN 'a' ELSE 'b' the list is [x, 1, 'a', 'b']: operand x, one pair (1, 'a')
	 * and else 'b'; the IFNULL rewrite's [null, cond, a, b] gives no operand.
	 */
	protected SqlExpression buildCaseExpression(FunctionNode function) throws Exception {
		ExpressionList<Type> exprList = function.getArgs();
		
		SqlExpression operand = null; // An expression for a simple case expression.
		WhenClause elseClause = null;
		
		if (exprList.size() == 0) {
			throw new Exception("Invalid CASE clause.");
		}
		
		List<WhenClause> whenClauses = new ArrayList<WhenClause>((exprList.size() - 1) / 2);
		int index = 0;
		
		Type caseOperand = exprList.get(index);
		if (caseOperand != null) {
			operand = convert(caseOperand);
		}
		
		index++;
		// A pair is taken while two or more entries remain, so a single leftover entry is the
		// ELSE.
		while (index + 1 < exprList.size()) {
			SqlExpression when = convert(exprList.get(index++));
			
			if (index >= exprList.size()) {
				throw new Exception("It expects the THEN clause.");
			}

			SqlExpression then = convert(exprList.get(index++));
			
			whenClauses.add(new WhenClause(when, then));
		}
		
		if (index < exprList.size()) {
			SqlExpression expr = convert(exprList.get(index));
			elseClause = new WhenClause(LiteralValue.ALWAYS_TRUE, expr);
		}
		
		return new SqlCase(function, operand, whenClauses, elseClause);
	}

	protected SqlExpression buildLiteral(Literal expr) throws Exception {
		return new LiteralValue(expr.getValue());
	}
	
	protected SqlExpression convertFunction(FunctionNode expr) throws Exception {
		String functionName = expr.getName();
		
		// CASE is handled before its arguments are converted, since its null operand slot cannot
		// go through convert.
		if (RsbUtils.equalsIgnoreCaseNullSafe("CASE", functionName)) {
			return buildCaseExpression(expr);
		} else {
			ExpressionList<Type> args = expr.getArgs();
			List<SqlExpression> convertedArgs = new ArrayList<SqlExpression>(args.size());
			for (int i = 0; i < args.size(); i++) {
				convertedArgs.add(convert(args.get(i)));
			}
			
			
			// Names match ignoring case; anything not listed here becomes a generic function call.
			if (RsbUtils.equalsIgnoreCaseNullSafe("CAST", functionName)) {
				return new SqlCast(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("GREATEST", functionName)) {
				return new SqlGreatest(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("LEAST", functionName)) {
				return new SqlLeast(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("EXPR", functionName)) {
				return new SqlPassThrough(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("ISNULL", functionName)) {
				return new SqlIsNull(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("SUM", functionName)) {
				return new SumAggregate(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("AVG", functionName)) {
				return new SqlAvg(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("NEGATE", functionName)) {
				return new SqlNegate(expr, convertedArgs);
			} else if (RsbUtils.equalsIgnoreCaseNullSafe("_ROW_NUMBER_", functionName)) {
				return new SqlRowNumber(expr, convertedArgs);
			} else {
				return new FunctionCallExpression(expr, expr.getName(), convertedArgs);
			}
		}		
	}
}
