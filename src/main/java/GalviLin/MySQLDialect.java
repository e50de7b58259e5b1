/*
 * Answers the GenericDialect's questions with MySQL's values, building the base with the
 * Connector/J driver class; copyDialect returns a fresh MySQLDialect, so each subclass overrides
 * it to copy its own kind.
 */
package GalviLin;

/**
 * MySQL through Connector/J: backquoted names, DECIMAL(65, 30) at most, VARCHAR up to 16383
 * four-byte characters, AUTO_INCREMENT keys and no sequences.
 */
public class MySQLDialect extends GenericDialect {

    public MySQLDialect() {
        super("com.mysql.jdbc.Driver");
    }

    @Override
    public String getQuoteTemplate() {
        // %s takes the name, so order is written `order`.
        return "`%s`";
    }

    @Override
    public String getTextType() {
        return "LONGTEXT";
    }

    @Override
    public String getBlobType() {
        return "LONGBLOB";
    }

    @Override
    public String getDateType() {
        return "DATETIME";
    }

    @Override
    protected int getMaxPrecision() {
        return 65;
    }

    @Override
    protected int getMaxScale() {
        return 30;
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        // A string that is not repeating is held to 255.
        return repeating ? 16383 : 255;
    }

    @Override
    public String getAutoIncrementKey() {
        // The spaces on both ends let the clause sit between a column name and whatever follows
        // it.
        return " INTEGER PRIMARY KEY AUTO_INCREMENT ";
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    protected SqlDialect copyDialect() {
        return new MySQLDialect();
    }
}
