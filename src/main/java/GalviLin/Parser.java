package GalviLin;

/**
 * A parsed query over a schema table.
 */
public interface Parser {

	/**
	 * The value the query's criteria require of the column (as in WHERE TABLE_SCHEMA = 'x'),
	 * or null when they require none.
	 */
	String getCriteria(String column);
}
