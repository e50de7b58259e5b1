/*
 * Holds the root expression and replaces it in normalize with a rewritten tree built bottom-up:
 * every child is rewritten before its parent, then the parent is rebuilt from the new children and
 * offered to each rewriter in turn.
 */
package GalviLin;

/**
 * A parsed query, held as the expression tree that a dialect renders.
 */
public class SqlQuery {

    private Expression expression;

    public SqlQuery(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Rewrites the expression, from the leaves up, with the rewriters of the settings; the
     * listener (may be null) is told of each rewrite.
     */
    public void normalize(NormalizationSettings settings, NormalizationListener listener) throws Exception {
        // The root must come back as an Expression, or the cast throws ClassCastException.
        expression = (Expression) rewrite(expression, settings, listener);
    }

    private static Type rewrite(Type node, NormalizationSettings settings, NormalizationListener listener) throws Exception {
        // Each composite node is copied with its rewritten children rather than changed in place;
        // other node types reach the rewriters unchanged.
        if (node instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) node;
            node = new BinaryExpression((Expression) rewrite(b.getLeft(), settings, listener), b.getOperator(),
                    (Expression) rewrite(b.getRight(), settings, listener));
        } else if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            node = new Comparison(rewrite(c.getLeft(), settings, listener), c.getOperator(), rewrite(c.getRight(), settings, listener));
        } else if (node instanceof ArithmeticExpression) {
            ArithmeticExpression a = (ArithmeticExpression) node;
            node = new ArithmeticExpression(rewrite(a.getLeft(), settings, listener), a.getOperator(), rewrite(a.getRight(), settings, listener));
        } else if (node instanceof UnaryExpression) {
            node = new UnaryExpression(rewrite(((UnaryExpression) node).getOperand(), settings, listener));
        } else if (node instanceof ParenthesizedExpression) {
            node = new ParenthesizedExpression(rewrite(((ParenthesizedExpression) node).getInner(), settings, listener));
        } else if (node instanceof FunctionNode) {
            FunctionNode f = (FunctionNode) node;
            ExpressionList<Type> args = new ExpressionList<Type>();
            for (int i = 0; i < f.getArgs().size(); i++) {
                // Null arguments stay null at their position, so the argument count is kept.
                args.add(f.getArgs().get(i) == null ? null : rewrite(f.getArgs().get(i), settings, listener));
            }
            node = new FunctionNode(f.getName(), f.getAlias(), args);
        }
        // Rewriters run in list order and each sees the previous one's output, so with rewriters A
        // then B, B can match a node A just produced.
        for (int i = 0; i < settings.getRewriters().size(); i++) {
            Rewriter rewriter = settings.getRewriters().get(i);
            if (node instanceof Expression && rewriter.matches((Expression) node)) {
                Type rewritten = rewriter.rewrite((Expression) node);
                if (listener != null) {
                    // The listener gets the node before and after each rewrite.
                    listener.rewritten(node, rewritten);
                }
                node = rewritten;
            }
        }
        return node;
    }
}
