package GalviLin;

/**
 * The settings of a {@link SqlDialect} that an {@link ExpressionWriter} follows when it writes SQL:
 * the identifier quote template and the case the database folds unquoted names to. The dialect
 * hands its identifier quote and its identity, sequence and batch flags too; writing SQL text
 * does not depend on them, nor on the last flag (passed as false).
 */
public class DialectOptions {

    private final String quoteTemplate;
    private final boolean upperCase;
    private final boolean lowerCase;

    public DialectOptions(String quoteTemplate, String identifierQuote, boolean supportsIdentity,
            boolean supportsSequences, boolean supportsBatch, boolean upperCase, boolean lowerCase,
            boolean lastFlag) {
        this.quoteTemplate = quoteTemplate;
        this.upperCase = upperCase;
        this.lowerCase = lowerCase;
    }

    /**
     * Folds a name to the database's case, then quotes it with the template (one %s).
     */
    public String quoteIdentifier(String name) {
        if (upperCase) {
            name = name.toUpperCase();
        } else if (lowerCase) {
            name = name.toLowerCase();
        }
        return String.format(quoteTemplate, name);
    }
}
