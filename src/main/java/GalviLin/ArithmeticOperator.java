package GalviLin;

/**
 * The operators of arithmetic.
 */
public enum ArithmeticOperator {
    PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%");

    private final String symbol;

    ArithmeticOperator(String symbol) {
        this.symbol = symbol;
    }

    /** The operator as written in SQL. */
    public String getSymbol() {
        return symbol;
    }
}
