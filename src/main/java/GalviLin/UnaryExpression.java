/*
 * Holds the single operand of a NOT, fixed at construction, with no evaluation of its own.
 */
package GalviLin;

/**
 * NOT of a condition.
 */
public class UnaryExpression extends Expression {

    private final Type operand;

    public UnaryExpression(Type operand) {
        this.operand = operand;
    }

    public Type getOperand() {
        return operand;
    }
}
