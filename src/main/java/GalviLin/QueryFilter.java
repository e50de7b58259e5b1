package GalviLin;

/**
 * A link of the chain that prepares a parsed query before it runs; each link hands the query on
 * to the next.
 */
public abstract class QueryFilter {
	/** The next link, or null at the end of the chain. */
	protected final QueryFilter next;
	/** The name the link logs under. */
	protected String name = getClass().getSimpleName();
	protected RenderLogger logger = new RenderLogger();

	protected QueryFilter(QueryFilter next) {
		this.next = next;
	}

	/** The query as this link and the ones after it leave it. */
	public abstract SqlQuery applyNormalization(SqlQuery query);
}
