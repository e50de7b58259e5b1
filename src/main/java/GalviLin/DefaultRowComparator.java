package GalviLin;

/**
 * Compares sort keys one after the other: NULL first, numbers by value, dates by time, texts
 * case-blind, else by their texts.
 */
public class DefaultRowComparator implements RowComparator {
	/**
	 * The columns are those of the rows compared; the keys carry their own types, so they are
	 * not read.
	 */
	public DefaultRowComparator(ColumnInfo[] columns) {
	}

	public int compare(Object[] keys1, Object[] keys2) {
		for (int i = 0; i < keys1.length; i++) {
			int c = compareValues(keys1[i], keys2[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).compareTo((java.util.Date) b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}
}
