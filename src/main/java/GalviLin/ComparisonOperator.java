package GalviLin;

/**
 * The operators of a comparison.
 */
public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="), IS_NOT("IS NOT");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /** The operator as written in SQL. */
    public String getSymbol() {
        return symbol;
    }
}
