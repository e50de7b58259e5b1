package GalviLin;

/**
 * Orders the rows of a cursor by their sort keys, the values of the sort columns.
 */
public interface RowComparator {

	/**
	 * Negative, zero or positive as the first keys sort before, with or after the second.
	 */
	int compare(Object[] keys1, Object[] keys2);
}
