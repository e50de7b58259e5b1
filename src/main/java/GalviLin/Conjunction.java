package GalviLin;

import java.util.ArrayList;

/**
 * Terms joined by AND. No term at all stands for TRUE (no restriction).
 */
public class Conjunction extends ArrayList<Term> {

	/**
	 * A new conjunction of these terms with the repeated ones dropped; null when it holds no term
	 * (TRUE).
	 */
	public Conjunction normalize(Mode mode) {
		if (isEmpty()) {
			return null;
		}
		Conjunction result = new Conjunction();
		for (Term term : this) {
			boolean repeated = false;
			for (Term kept : result) {
				repeated = repeated || kept.sameAs(term);
			}
			if (!repeated) {
				result.add(term);
			}
		}
		return result;
	}

	/**
	 * A new conjunction of these terms and, for each term on the column that the relation's column
	 * equals in the context, the same restriction on the relation itself.
	 */
	public Conjunction propagate(Relation relation, PropagationContext context) {
		Conjunction result = new Conjunction();
		result.addAll(this);
		ColumnRef equal = context.getEqualColumn(relation.getColumn().getColumnName());
		if (equal != null) {
			Relation other = new Relation(equal);
			for (Term term : this) {
				if (term.getRelation().equals(other)) {
					result.add(new Term(relation, term.getComparator(), term.getValue()));
				}
			}
		}
		return result;
	}
}
