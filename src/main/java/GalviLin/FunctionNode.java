/*
 * Holds one parsed function call as an immutable expression node: its name, its argument list and
 * an alias that may be null or empty.
 */
package GalviLin;

/**
 * A function call {@code NAME(arg, ...)}, with an optional alias naming its result column.
 */
public class FunctionNode extends Expression {

    private final String name;
    private final String alias;
    private final ExpressionList<Type> args;

    public FunctionNode(String name, ExpressionList<Type> args) {
        // Passes a null alias on, so hasAlias reports false for calls built this way.
        this(name, null, args);
    }

    public FunctionNode(String name, String alias, ExpressionList<Type> args) {
        this.name = name;
        this.alias = alias;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public ExpressionList<Type> getArgs() {
        return args;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * An empty alias counts as no alias, the same as null.
     */
    public boolean hasAlias() {
        return alias != null && alias.length() > 0;
    }
}
