package GalviLin;

/**
 * A parsed query, held as the expression tree that a dialect renders.
 */
public class SqlQuery {

    private final Expression expression;

    public SqlQuery(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }
}
