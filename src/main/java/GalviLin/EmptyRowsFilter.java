/*
 * Decides whether a row is skipped: begin records whether the root property has no children, and
 * shouldSkip and shouldSkipChildren both report a skip only for such an empty root while the
 * showemptyrows parameter, read by configure with false as default, is off.
 */
package GalviLin;

public class EmptyRowsFilter
extends BaseFilter
{
	protected boolean	emptyResult;
	protected boolean	showEmptyRows;

	public EmptyRowsFilter()
	{
		super(true, true);
	}

	@Override
	public void configure(RowVisitor visitor)
	throws RenderException
	{
		String emptyRows = visitor.getParam("showemptyrows");
		showEmptyRows = StringUtils.toBooleanOrDefault(emptyRows, false);
	}
	
	@Override
	public void begin(Property root)
	throws RenderException
	{
		// Recomputed on each begin, so the result reflects only the most recent root.
		emptyResult = (root.getChildren().length == 0);
	}
	

	@Override
	public void visit(Property property)
	throws RenderException
	{
	}

	@Override
	public boolean shouldSkip()
	{
		return emptyResult && !showEmptyRows;
	}

	@Override
	public boolean shouldSkipChildren()
	{
		return shouldSkip();
	}
}
