/*
 * Tests OR-of-AND filters, EqualityCollector and NormalizingFilter. or puts the conjunctions of
 * both sides side by side, and and pairs every conjunction of one side with every conjunction of
 * the other; an empty conjunction stands for true. filter thins a disjunction down to the terms it
 * keeps. EqualityCollector maps context-table columns to the columns they equal, which
 * ValuePropagation mode uses to add matching terms. NormalizingFilter rewrites the query only when
 * the normalization system property asks for it, then passes the query to the next filter.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * OR-of-AND filters per relation, the equality collector and the normalizing query filter (L4).
 */
public class FilterNormalizationTest {

    /**
     * ID and NAME use differently cased aliases, so the case-insensitive tests further down have
     * something to match.
     */
    static final Relation ID = new Relation(new ColumnRef("o", "id"));
    static final Relation NAME = new Relation(new ColumnRef("O", "Name"));

    static Term term(Relation relation, ComparisonOperator op, Object value) {
        return new Term(relation, op, new Literal(value));
    }

    /**
     * Called with no terms, it gives the empty conjunction that the tests use as true.
     */
    static Conjunction and(Term... terms) {
        Conjunction conjunction = new Conjunction();
        conjunction.addAll(Arrays.asList(terms));
        return conjunction;
    }

    /**
     * A null disjunction maps to null, so assertNull and assertEquals can both be used on what or
     * returns.
     */
    static String sql(Disjunction disjunction) throws Exception {
        return disjunction == null ? null : disjunction.toExpression();
    }

    @Test
    public void orAndOfDisjunctions() throws Exception {
        Disjunction big = new Disjunction(ID, and(term(ID, ComparisonOperator.BIGGER, 5), term(ID, ComparisonOperator.SMALLER, 9)));
        Disjunction small = new Disjunction(ID, and(term(ID, ComparisonOperator.SMALLER_EQUAL, 2)));
        // 1 conjunction OR 1 conjunction gives 2; a conjunction with several terms is bracketed
        // and a single term is not.
        assertEquals("(id > 5 AND id < 9) OR id <= 2", sql(big.or(small, Mode.Simplify, null)));
        // 1 × 1 pairings give a single conjunction that holds all three terms.
        assertEquals("id > 5 AND id < 9 AND id <= 2", sql(big.and(small, Mode.Simplify, null)));
        // and leaves its operands as they were
        assertEquals("id > 5 AND id < 9 AND id <= 2", sql(big.and(small, Mode.Simplify, null)));
        // OR with null keeps the disjunction's own conjunctions.
        assertEquals("id > 5 AND id < 9", sql(big.or(null, Mode.Simplify, null)));
        assertTrue(big.sameRelation(small));
        assertFalse(big.sameRelation(new Disjunction(NAME, and())));
    }

    @Test
    public void eachTermIsWrittenWithItsOwnColumn() throws Exception {
        Disjunction idOrName = new Disjunction(ID, and(term(ID, ComparisonOperator.EQUAL, 1)))
                .or(new Disjunction(NAME, and(term(NAME, ComparisonOperator.EQUAL, "x"))), Mode.Simplify, null);
        Disjunction notY = new Disjunction(NAME, and(term(NAME, ComparisonOperator.NOT_EQUAL, "y")));
        // (id = 1 OR Name = 'x') AND Name <> 'y' gives 2 × 1 = 2 conjunctions, and every term
        // keeps its own column even though the disjunction's relation is ID.
        assertEquals("(id = 1 AND Name <> 'y') OR (Name = 'x' AND Name <> 'y')", sql(idOrName.and(notY, Mode.Simplify, null)));
    }

    @Test
    public void anEmptyConjunctionIsTrue() throws Exception {
        Disjunction big = new Disjunction(ID, and(term(ID, ComparisonOperator.BIGGER, 5)));
        Disjunction always = new Disjunction(ID, and());
        assertTrue(always.hasNoTerms());
        // OR with true is true, and the result null means no filter is left.
        assertNull(big.or(always, Mode.Simplify, null));
        // AND with true leaves the other side unchanged.
        assertEquals("id > 5", sql(big.and(always, Mode.Simplify, null)));
    }

    @Test
    public void filterDropsTheRelationsComparisonsAndNormalizes() throws Exception {
        // Of these four terms, filter drops id > 5, merges the two Name = 'x' terms into one and
        // keeps id <> 7, which leaves two terms in a single conjunction.
        Disjunction mixed = new Disjunction(ID, and(term(ID, ComparisonOperator.BIGGER, 5), term(NAME, ComparisonOperator.EQUAL, "x"),
                term(NAME, ComparisonOperator.EQUAL, "x"), term(ID, ComparisonOperator.NOT_EQUAL, 7)));
        Disjunction rest = mixed.filter(Mode.Simplify);
        assertEquals(2, rest.get(0).size());
        assertSame(NAME, rest.get(0).get(0).getRelation());
        assertEquals(ComparisonOperator.NOT_EQUAL, rest.get(0).get(1).getComparator());
        // Here the only term is an equality on the disjunction's own relation; once it goes
        // nothing is left, so the result is null.
        assertNull(new Disjunction(ID, and(term(ID, ComparisonOperator.EQUAL, 1))).filter(Mode.Simplify));
    }

    @Test
    public void equalitiesCarryValuesToTheContextTable() throws Exception {
        // Trace: the first visit (c.oid = o.id) maps id to oid, because alias o matches table O.
        // The second is not an equality and the third compares against a literal, so neither adds
        // anything and the keys are just [id].
        EqualityCollector collector = new EqualityCollector(new TableSource("O"));
        collector.visit(new Comparison(new ColumnRef("c", "oid"), ComparisonOperator.EQUAL, new ColumnRef("o", "id")));
        collector.visit(new Comparison(new ColumnRef("c", "x"), ComparisonOperator.BIGGER, new ColumnRef("o", "y")));
        collector.visit(new Comparison(new ColumnRef("o", "z"), ComparisonOperator.EQUAL, new Literal(3)));
        assertEquals("[id]", collector.getPredicates().keySet().toString());
        assertEquals("oid", collector.getPredicates().get("id").getColumnName());

        Relation customerOrder = new Relation(new ColumnRef("c", "oid"));
        Disjunction byCustomer = new Disjunction(ID, and(term(customerOrder, ComparisonOperator.EQUAL, 7)));
        // With the mapping id → oid, the term c.oid = 7 brings in id = 7 on the ID relation,
        // giving two terms.
        Disjunction propagated = byCustomer.or(null, Mode.ValuePropagation, new PropagationContext(collector.getPredicates()));
        assertEquals(2, propagated.get(0).size());
        assertEquals(ID, propagated.get(0).get(1).getRelation());
        // Given the same context, Simplify mode adds no propagated terms.
        assertEquals(1, byCustomer.or(null, Mode.Simplify, new PropagationContext(collector.getPredicates())).get(0).size());
    }

    @Test
    public void propagationFindsTheEqualColumnInAnyCase() throws Exception {
        EqualityCollector collector = new EqualityCollector(new TableSource("o"));
        collector.visit(new Comparison(new ColumnRef("C", "OID"), ComparisonOperator.EQUAL, new ColumnRef("O", "ID")));
        Disjunction byCustomer = new Disjunction(ID, and(term(new Relation(new ColumnRef("c", "oid")), ComparisonOperator.EQUAL, 7)));
        // Upper-case aliases and columns in the equality still match the lower-case term, and the
        // added term is written with ID's column.
        assertEquals("oid = 7 AND id = 7", sql(byCustomer.or(null, Mode.ValuePropagation, new PropagationContext(collector.getPredicates()))));
    }

    @Test
    public void normalizingFilterRewritesByTheSettingAndPassesOn() throws Exception {
        ExpressionList<Type> args = new ExpressionList<Type>();
        args.add(new ColumnRef("t"));
        args.add(new Literal("none"));
        // The query is IFNULL(t, 'none') = 'none' AND n = 5.
        SqlQuery query = new SqlQuery(new BinaryExpression(new Comparison(new FunctionNode("IFNULL", args), ComparisonOperator.EQUAL,
                new Literal("none")), Operator.And, new Comparison(new ColumnRef("n"), ComparisonOperator.EQUAL, new Literal(5))));
        final SqlQuery[] passed = new SqlQuery[1];
        // This last filter records the query it receives, so the test can check what the
        // normalizing filter passed on.
        QueryFilter last = new QueryFilter(null) {
            public SqlQuery applyNormalization(SqlQuery q) {
                passed[0] = q;
                return q;
            }
        };
        try {
            // While the property is unset, the IFNULL stays as it was but the same query object is
            // still passed on.
            new NormalizingFilter(last).applyNormalization(query);
            assertSame(query, passed[0]);
            assertEquals("IFNULL", ((FunctionNode) ((Comparison) ((BinaryExpression) query.getExpression()).getLeft()).getLeft()).getName());
            // The finally block clears the property so that no other test sees it.
            System.setProperty(ConnectionProperty.NormalizationOptions, "nullif, ifnull");
            new NormalizingFilter(last).applyNormalization(query);
            Comparison left = (Comparison) ((BinaryExpression) passed[0].getExpression()).getLeft();
            assertEquals("CASE", ((FunctionNode) left.getLeft()).getName());
            // After the rewrite the IFNULL function has become a CASE node, and the expression
            // evaluates to true.
            assertEquals(Boolean.TRUE, SqlFunctionTest.eval(passed[0].getExpression()));
            // a failing normalization is logged and the query goes on as it is
            SqlQuery broken = new SqlQuery(new FunctionNode("COS", null));
            // With no next filter, the failing normalization returns the query it was given.
            assertSame(broken, new NormalizingFilter(null).applyNormalization(broken));
        } finally {
            System.clearProperty(ConnectionProperty.NormalizationOptions);
        }
    }
}
