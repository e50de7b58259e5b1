package GalviLin;

/**
 * The logical operators joining two conditions.
 */
public enum Operator {
    And("AND"), Or("OR");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /** The operator as written in SQL. */
    public String getSymbol() {
        return symbol;
    }
}
