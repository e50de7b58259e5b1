/*
 * Holds one comparison of a filter, its three parts fixed at construction; sameAs detects repeated
 * restrictions.
 */
package GalviLin;

/**
 * One restriction of a filter: relation comparator value, e.g. id >= 5.
 */
public class Term {
	private final Relation relation;
	private final ComparisonOperator comparator;
	private final Type value;

	public Term(Relation relation, ComparisonOperator comparator, Type value) {
		this.relation = relation;
		this.comparator = comparator;
		this.value = value;
	}

	public Relation getRelation() {
		return relation;
	}

	public ComparisonOperator getComparator() {
		return comparator;
	}

	public Type getValue() {
		return value;
	}

	/** Same relation, comparator and literal value. */
	boolean sameAs(Term other) {
		// Only literal values can match, and they compare by their text, so a literal 5 equals one
		// holding "5". Any other kind of value makes the terms differ, even against themselves.
		return relation.equals(other.relation) && comparator == other.comparator && value instanceof Literal
			&& other.value instanceof Literal && String.valueOf(((Literal) value).getValue()).equals(String.valueOf(((Literal) other.value).getValue()));
	}
}
