/*
 * Holds one inner value as an expression node; getInner returns it unchanged.
 */
package GalviLin;

/**
 * An expression in parentheses.
 */
public class ParenthesizedExpression extends Expression {

    private final Type inner;

    public ParenthesizedExpression(Type inner) {
        this.inner = inner;
    }

    public Type getInner() {
        return inner;
    }
}
