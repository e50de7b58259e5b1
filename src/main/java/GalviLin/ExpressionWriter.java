package GalviLin;

/**
 * Writes a parsed expression tree as SQL text: column names mapped (when a name mapper is given)
 * and quoted by the dialect's options, string literals in single quotes with inner quotes doubled.
 */
public class ExpressionWriter {

    private final SqlNameMapper nameMapper;
    private DialectOptions options;

    private ExpressionWriter(SqlNameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }

    /**
     * A writer for the named dialect's SQL. The dialects share one SQL syntax for expressions and
     * differ in quoting, which comes from {@link #setOptions}, so the name maps no column names.
     */
    public static ExpressionWriter forDialectName(String dialectName) {
        return new ExpressionWriter(null);
    }

    /**
     * The writer of plain SQL: columns neither renamed nor quoted.
     */
    public static ExpressionWriter getInstance() {
        return new ExpressionWriter(null);
    }

    /**
     * A writer that renames every column through the mapper before quoting it.
     */
    public static ExpressionWriter forNameMapper(SqlNameMapper nameMapper) {
        return new ExpressionWriter(nameMapper);
    }

    public void setOptions(DialectOptions options) {
        this.options = options;
    }

    public String write(Expression expression) throws Exception {
        return write((Type) expression);
    }

    private String write(Type node) throws Exception {
        if (node instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) node;
            return operand(binary.getLeft(), binary.getOperator()) + " " + binary.getOperator().getSymbol()
                    + " " + operand(binary.getRight(), binary.getOperator());
        } else if (node instanceof Comparison) {
            Comparison comparison = (Comparison) node;
            return write(comparison.getLeft()) + " " + comparison.getOperator().getSymbol() + " "
                    + write(comparison.getRight());
        } else if (node instanceof ColumnRef) {
            String name = ((ColumnRef) node).getColumnName();
            if (nameMapper != null) {
                name = nameMapper.mapName(name);
            }
            return options == null ? name : options.quoteIdentifier(name);
        } else if (node instanceof Literal) {
            Object value = ((Literal) node).getValue();
            if (value == null) {
                return "NULL";
            }
            if (value instanceof Number || value instanceof Boolean) {
                return value.toString().toUpperCase();
            }
            return "'" + value.toString().replace("'", "''") + "'";
        }
        throw new Exception("Unsupported expression: " + (node == null ? "null" : node.getClass().getSimpleName()));
    }

    /**
     * An AND inside an OR (or the reverse) is put in parentheses to keep its grouping.
     */
    private String operand(Type node, Operator parent) throws Exception {
        String sql = write(node);
        if (node instanceof BinaryExpression && ((BinaryExpression) node).getOperator() != parent) {
            return "(" + sql + ")";
        }
        return sql;
    }
}
