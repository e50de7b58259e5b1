/*
 * Turns IFNULL(a, b) with two arguments into a searched CASE node, CASE WHEN a IS NOT NULL THEN a
 * ELSE b, keeping any alias.
 */
package GalviLin;

final class IfNullRewriter implements Rewriter {
	private static final String FUNCTION_NAME = "IFNULL";
	
	@Override
	public Type rewrite(Expression expr) throws Exception {
		FunctionNode node = (FunctionNode) expr;
		Type leftExpr = node.getArgs().get(0);
		Type rightExpr = node.getArgs().get(1);
		
		ExpressionList caseExprList = new ExpressionList();
		// The leading null marks the absent CASE operand, in the layout of operand, WHEN/THEN
		// pairs and ELSE that buildCaseExpression reads.
		caseExprList.add(null);
		caseExprList.add(new Comparison(leftExpr, ComparisonOperator.IS_NOT, new Literal(null)));
		caseExprList.add(leftExpr);
		caseExprList.add(rightExpr);
		
		if (node.hasAlias()) {
			return new FunctionNode("CASE", node.getAlias(), caseExprList);
		}
		
		return new FunctionNode("CASE", caseExprList);
	}

	@Override
	public boolean matches(Expression expr) {
		if (!(expr instanceof FunctionNode)) {
			return false;
		}
		
		FunctionNode fn = (FunctionNode)expr;
		return RsbUtils.equalsIgnoreCaseNullSafe(FUNCTION_NAME, fn.getName()) && (2 == fn.getArgs().size());
	}
}
