package GalviLin;

/**
 * A filter over a result tree: configured from the request, it is shown the root (begin) and
 * each row (visit), and tells whether the result, and its rows, are left out.
 */
public abstract class BaseFilter {
	private boolean filtersRoot;
	private boolean filtersChildren;

	/**
	 * Whether the filter may leave out the result itself and its rows.
	 */
	public BaseFilter(boolean filtersRoot, boolean filtersChildren) {
		this.filtersRoot = filtersRoot;
		this.filtersChildren = filtersChildren;
	}

	public abstract void configure(RowVisitor visitor) throws RenderException;

	public abstract void begin(Property root) throws RenderException;

	public abstract void visit(Property property) throws RenderException;

	public abstract boolean shouldSkip();

	public abstract boolean shouldSkipChildren();
}
