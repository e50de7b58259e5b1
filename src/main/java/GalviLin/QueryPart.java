package GalviLin;

/**
 * An enum of various parts in a query
 */
public enum QueryPart
{
	/** Type for no query part */
	NONE,
	/** Type for columns */
	COLUMNS,
	/** Type for table */
	TABLE,
	/** Type for criteria */
	CRITERIA,
	/** Type for group by */
	GROUPBY,
	/** Type for having */
	HAVING,
	/** Type for order by */
	ORDERBY,
	/** Type indicating nested query in parenthesis */
	NESTED_QUERY
}
