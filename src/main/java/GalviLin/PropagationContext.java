package GalviLin;

import java.util.Hashtable;

/**
 * What value propagation knows of the query: the column equalities of one table, keyed by that
 * table's column name (as EqualityCollector gathers them).
 */
public class PropagationContext {
	private final Hashtable<String, ColumnRef> equalities;

	public PropagationContext(Hashtable<String, ColumnRef> equalities) {
		this.equalities = equalities;
	}

	/** The column the named column (in any case) equals, or null. */
	public ColumnRef getEqualColumn(String columnName) {
		for (String name : equalities.keySet()) {
			if (name.equalsIgnoreCase(columnName)) {
				return equalities.get(name);
			}
		}
		return null;
	}
}
