/*
 * Builds parse trees from column references, literals and operator nodes, converts each one with
 * SqlExpressionConverter.INSTANCE, and checks either the evaluated value, the inferred JDBC type
 * or the error message. The call, eval and error helpers and CTX are borrowed from
 * SqlFunctionTest, so every evaluation here reads the same single row and the same column
 * metadata. The local helpers only assemble nodes. Each test checks one rule of the converter
 * against that row: three-valued NULL logic, the CASE argument layout, the IFNULL and NULLIF
 * rewrites, CAST, row numbering and the aggregates.
 */
package GalviLin;

import static org.junit.Assert.*;
import static GalviLin.SqlFunctionTest.CTX;
import static GalviLin.SqlFunctionTest.call;
import static GalviLin.SqlFunctionTest.error;
import static GalviLin.SqlFunctionTest.eval;

import java.sql.Types;
import org.junit.Test;

/**
 * Parsed expressions converted and evaluated over the row (n = 5, t = NULL) (L3).
 */
public class SqlExpressionConverterTest {

    /**
     * Named "N" while CTX declares "n", yet the tests expecting 5 and INTEGER pass, so the column
     * lookup does not depend on the letter case of the name.
     */
    static final Type N = new ColumnRef("N");
    /**
     * Resolves to column t, which is NULL in the shared row, so it is the operand that makes
     * results unknown.
     */
    static final Type T = new ColumnRef("t");

    /**
     * The right operand is always wrapped as a Literal, so cmp(x, op, null) compares against a
     * NULL literal, which is how IS NOT NULL is written below.
     */
    static Comparison cmp(Type left, ComparisonOperator op, Object right) {
        return new Comparison(left, op, new Literal(right));
    }

    /**
     * Keeps arguments in the given order, and null entries stay in place; CASE relies on this,
     * with a null first slot meaning there is no operand.
     */
    static ExpressionList<Type> list(Type... args) {
        ExpressionList<Type> list = new ExpressionList<Type>();
        for (Type arg : args) {
            list.add(arg);
        }
        return list;
    }

    static Literal lit(Object value) {
        return new Literal(value);
    }

    /**
     * Converts the tree and asks its TypeInfo against CTX for the java.sql.Types code, without
     * evaluating anything.
     */
    static int type(Type expr) throws Exception {
        return SqlExpressionConverter.INSTANCE.convert(expr).getTypeInfo(CTX).code;
    }

    @Test
    public void evaluatesATreeOverTheRow() throws Exception {
        // (n * 2 > 8 AND NOT (n = '6')) -> 10 > 8, n = 6 is false
        Type tree = new BinaryExpression(new Comparison(
                new ArithmeticExpression(N, ArithmeticOperator.MULTIPLY, lit(2)), ComparisonOperator.BIGGER, lit(8)),
                Operator.And, new UnaryExpression(new ParenthesizedExpression(cmp(N, ComparisonOperator.EQUAL, "6"))));
        // Trace: n * 2 = 10 > 8 is true, n = '6' is false so its NOT is true, and true AND true
        // gives TRUE.
        assertEquals(Boolean.TRUE, eval(tree));
        // 5 / 2 is an integer division whose result comes back as the Long 2, not 2.5.
        assertEquals(2L, eval(new ArithmeticExpression(N, ArithmeticOperator.DIVIDE, lit(2))));
        // Mixing the int column with a double literal gives the double 7.5.
        assertEquals(7.5, eval(new ArithmeticExpression(N, ArithmeticOperator.MULTIPLY, lit(1.5))));
        // PLUS on two strings concatenates them.
        assertEquals("abcd", eval(new ArithmeticExpression(lit("ab"), ArithmeticOperator.PLUS, lit("cd"))));
        // Modulo by a zero literal raises an error rather than returning NULL.
        assertEquals("Divide by zero.", error(new ArithmeticExpression(N, ArithmeticOperator.MODULO, lit(0))));
        assertEquals("Unable to find the 'x' column in the ResultSet.", error(new ColumnRef("x")));
        // GREATEST and LEAST skip the NULL t, so they choose among 5, 9 and 2, giving 9 and 2;
        // with only NULL to choose from, LEAST gives NULL.
        assertEquals(9, eval(new FunctionNode("GREATEST", list(N, T, lit(9), lit(2)))));
        assertEquals(2, eval(new FunctionNode("LEAST", list(N, T, lit(9), lit(2)))));
        assertNull(eval(new FunctionNode("LEAST", list(T))));
    }

    @Test
    public void nullIsUnknown() throws Exception {
        Comparison unknown = cmp(T, ComparisonOperator.EQUAL, "x");
        // t = 'x' is unknown because t is NULL, and unknown evaluates to null rather than FALSE.
        assertNull(eval(unknown));
        assertNull(eval(new ArithmeticExpression(T, ArithmeticOperator.PLUS, lit(1))));
        // Three-valued logic: unknown AND true stays unknown (null), unknown AND false is FALSE,
        // and unknown OR true is TRUE.
        assertNull(eval(new BinaryExpression(unknown, Operator.And, cmp(N, ComparisonOperator.EQUAL, 5))));
        assertEquals(Boolean.FALSE, eval(new BinaryExpression(unknown, Operator.And, cmp(N, ComparisonOperator.EQUAL, 6))));
        assertEquals(Boolean.TRUE, eval(new BinaryExpression(unknown, Operator.Or, cmp(N, ComparisonOperator.EQUAL, 5))));
        // IS_NOT with a NULL literal acts as IS NOT NULL and never yields unknown: FALSE for the
        // NULL t and TRUE for n = 5.
        assertEquals(Boolean.FALSE, eval(cmp(T, ComparisonOperator.IS_NOT, null)));
        assertEquals(Boolean.TRUE, eval(cmp(N, ComparisonOperator.IS_NOT, null)));
        // ISNULL returns its second argument when the first is NULL.
        assertEquals("dflt", eval(call("ISNULL", T, "dflt")));
    }

    @Test
    public void caseLayoutIsOperandThenPairsThenElse() throws Exception {
        // Searched form: a null operand slot, then (condition, result) pairs, then one trailing
        // ELSE value. For n = 5, 5 < 3 fails and 5 < 10 matches, giving "mid".
        Type searched = new FunctionNode("case", list(null, cmp(N, ComparisonOperator.SMALLER, 3), lit("small"),
                cmp(N, ComparisonOperator.SMALLER, 10), lit("mid"), lit("big")));
        assertEquals("mid", eval(searched));
        // Simple form: the operand n is compared with each WHEN value in turn; 1 fails and 5
        // matches, giving "five".
        assertEquals("five", eval(new FunctionNode("CASE", list(N, lit(1), lit("one"), lit(5), lit("five")))));
        // No pair matches and there is no trailing ELSE, so the result is NULL.
        assertNull(eval(new FunctionNode("CASE", list(N, lit(1), lit("one")))));
        // A NULL operand does not match a NULL WHEN value, so this CASE also gives NULL.
        assertNull(eval(new FunctionNode("CASE", list(T, lit(null), lit("null never matches")))));
        assertEquals("Invalid CASE clause.", error(new FunctionNode("CASE", list())));
    }

    @Test
    public void typesAreInferred() throws Exception {
        // DATEDIFF infers BIGINT and STRTODATE infers TIMESTAMP, while COS infers VARCHAR, which
        // fits the string results it returns in SqlFunctionTest.
        assertEquals(Types.BIGINT, type(call("DATEDIFF", "day", "2024-01-01", "2024-01-02")));
        assertEquals(Types.TIMESTAMP, type(call("STRTODATE", "2024", "yyyy")));
        assertEquals(Types.VARCHAR, type(call("COS", 0)));
        TypeInfo day = SqlExpressionConverter.INSTANCE.convert(call("DAY", "2024-01-01")).getTypeInfo(CTX);
        // DAY reports a size of 10 in its TypeInfo.
        assertEquals(10, day.size);
        assertEquals(Types.INTEGER, type(N));
        // A column takes its type from CTX, and a comparison is BOOLEAN.
        assertEquals(Types.BOOLEAN, type(cmp(N, ComparisonOperator.EQUAL, 1)));
        // int plus a long literal widens to BIGINT.
        assertEquals(Types.BIGINT, type(new ArithmeticExpression(N, ArithmeticOperator.PLUS, lit(1L))));
        // The NULL first result gives no type, so the CASE type comes from the "x" literal, which
        // is VARCHAR.
        assertEquals(Types.VARCHAR, type(new FunctionNode("CASE", list(null, cmp(N, ComparisonOperator.EQUAL, 1), lit(null), lit("x")))));
        // The message has no space after "function"; it is compared exactly.
        assertEquals("The function'NOSUCH' is unsupported.", error(call("NOSUCH")));
    }

    @Test
    public void aFunctionCallRunsOverAContextWithAConnection() throws Exception {
        // A ConnectionSettings proxy that answers null to every call, so the context has a
        // connection object that carries no settings.
        ConnectionSettings connection = (ConnectionSettings) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ConnectionSettings.class }, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        return null;
                    }
                });
        // The context has no column metadata, which COS on a literal does not need.
        ExecutionContext ctx = new ExecutionContext(connection, new ColumnMeta[0]);
        assertEquals(String.valueOf(Math.cos(0.5)), SqlExpressionConverter.INSTANCE.convert(call("COS", "0.5")).evaluate(ctx, SqlFunctionTest.ROW));
    }

    @Test
    public void ifNullBecomesACase() throws Exception {
        // The rewriter matches only IFNULL calls, in any letter case, that have exactly two
        // arguments. It rewrites them into a CASE with a null operand slot and keeps the alias.
        IfNullRewriter rewriter = new IfNullRewriter();
        FunctionNode ifnull = new FunctionNode("ifnull", "v", list(T, lit("none")));
        assertTrue(rewriter.matches(ifnull));
        assertFalse(rewriter.matches(new FunctionNode("IFNULL", list(T))));
        assertFalse(rewriter.matches(cmp(N, ComparisonOperator.EQUAL, 1)));
        FunctionNode rewritten = (FunctionNode) rewriter.rewrite(ifnull);
        assertEquals("CASE", rewritten.getName());
        assertEquals("v", rewritten.getAlias());
        assertNull(rewritten.getArgs().get(0));
        // t is NULL, so the CASE picks the fallback "none"; at the next line n is 5, so the value
        // itself is returned.
        assertEquals("none", eval(rewritten));
        assertEquals(5, eval(rewriter.rewrite(new FunctionNode("IFNULL", list(N, lit(0))))));
    }

    @Test
    public void nullIfBecomesACase() throws Exception {
        // Matching ignores the letter case of the name and needs two arguments. The rewrite yields
        // NULL when both arguments are equal and the first argument otherwise.
        NullIfRewriter rewriter = new NullIfRewriter();
        FunctionNode nullif = new FunctionNode("NullIf", list(N, lit(5)));
        assertTrue(rewriter.matches(nullif));
        assertFalse(rewriter.matches(new FunctionNode("NULLIF", list(N))));
        // n = 5 equals 5, so the result is NULL.
        assertNull(eval(rewriter.rewrite(nullif)));
        FunctionNode other = (FunctionNode) rewriter.rewrite(new FunctionNode("NULLIF", "z", list(N, lit(4))));
        assertEquals("z", other.getAlias());
        // 5 differs from 4, so n comes back and the alias "z" survives the rewrite.
        assertEquals(5, eval(other));
        // Comparing 5 with the NULL t is unknown, not a match, so n is still returned.
        assertEquals(5, eval(rewriter.rewrite(new FunctionNode("NULLIF", list(N, T)))));
        FunctionNode cos = call("COS", 1);
        // A node the rewriter does not match is returned as the very same instance.
        assertSame(cos, rewriter.rewrite(cos));
    }

    @Test
    public void castRowNumberAndPassThrough() throws Exception {
        // CAST to int turns "42" into the Integer 42, and the column n cast to VARCHAR(10) gives
        // the string "5".
        assertEquals(42, eval(call("CAST", "42", "int")));
        assertEquals("5", eval(call("CAST", N, "VARCHAR(10)")));
        assertEquals(Types.BIGINT, type(call("CAST", 5.7, "BIGINT")));
        // A NULL input stays NULL for any target type.
        assertNull(eval(call("CAST", T, "DATETIME")));
        assertEquals("The value [x] is not a number.", error(call("CAST", "x", "INT")));
        assertEquals("Unknown type 'BLOB' in CAST.", error(call("CAST", 1, "BLOB")));
        // The same converted instance yields 1 and then 2, so the counter lives in that instance
        // across evaluate calls.
        SqlExpression rowNumber = SqlExpressionConverter.INSTANCE.convert(call("_ROW_NUMBER_"));
        assertEquals(1L, rowNumber.evaluate(CTX, SqlFunctionTest.ROW));
        assertEquals(2L, rowNumber.evaluate(CTX, SqlFunctionTest.ROW));
        ExpressionList<Type> raw = list(lit("n + 1"));
        // The result is 5, the value of column n, not 6 from the text "n + 1": the value comes
        // from the column named by the alias, which is why alias "x" fails with the missing-column
        // error.
        assertEquals(5, eval(new FunctionNode("EXPR", "n", raw)));
        assertEquals("Unable to find the 'x' column in the ResultSet.", error(new FunctionNode("EXPR", "x", raw)));
    }

    @Test
    public void sumAndAvgOverTheGroupRowsSkipNulls() throws Exception {
        // Three single-column group rows holding 2, NULL and 7.
        java.util.Vector<java.util.Vector> rows = new java.util.Vector<java.util.Vector>();
        Object[] values = { 2, null, 7 };
        for (Object v : values) {
            java.util.Vector row = new java.util.Vector();
            row.add(v);
            rows.add(row);
        }
        ColumnMeta[] columns = { new ColumnMeta(0, "n", Types.INTEGER, 10) };
        // SUM skips the NULL and returns 2 + 7 = 9 as a BigDecimal. AVG divides by the two
        // non-null rows only, giving 9 / 2 = 4.5.
        assertEquals(new java.math.BigDecimal(9), SqlExpressionConverter.INSTANCE.convert(call("SUM", N))
            .evaluate(CTX, new MemoryCursor(null, columns, rows)));
        assertEquals(4.5, SqlExpressionConverter.INSTANCE.convert(call("AVG", N)).evaluate(CTX, new MemoryCursor(null, columns, rows)));
        // SUM over a cursor with no rows is NULL, not zero.
        assertNull(SqlExpressionConverter.INSTANCE.convert(call("SUM", N))
            .evaluate(CTX, new MemoryCursor(null, columns, new java.util.Vector<java.util.Vector>())));
    }
}
