package GalviLin;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpression extends Expression {

    private final Type left;
    private final Operator operator;
    private final Type right;

    public BinaryExpression(Expression left, Operator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Type getLeft() {
        return left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Type getRight() {
        return right;
    }
}
