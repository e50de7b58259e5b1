/*
 * Holds one comparison as an immutable triple of left operand, operator and right operand, set
 * once by the constructor and only read through the getters.
 */
package GalviLin;

/**
 * A comparison {@code left operator right}, e.g. {@code id > 1}.
 */
public class Comparison extends Expression {

    private final Type left;
    private final ComparisonOperator operator;
    private final Type right;

    /**
     * No argument is checked here, so a null operand or operator is stored and returned as given.
     */
    public Comparison(Type left, ComparisonOperator operator, Type right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Type getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Type getRight() {
        return right;
    }
}
