package GalviLin;

/**
 * Arithmetic on two values, e.g. {@code price * 2}.
 */
public class ArithmeticExpression extends Type {

    private final Type left;
    private final ArithmeticOperator operator;
    private final Type right;

    public ArithmeticExpression(Type left, ArithmeticOperator operator, Type right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Type getLeft() {
        return left;
    }

    public ArithmeticOperator getOperator() {
        return operator;
    }

    public Type getRight() {
        return right;
    }
}
