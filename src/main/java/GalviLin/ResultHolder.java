/*
 * Pairs a query source and its columns with mutable primary and secondary result references and
 * columns.
 */
package GalviLin;

public final class ResultHolder
{
	public final QuerySource source;
	public final ColumnMeta[] items;
	public ResultRef primary;
	public ColumnMeta[] secondaryItems;
	public ResultRef[] secondaryRefs;

	public ResultHolder(QuerySource source, ColumnMeta[] items)
	{
		this.source = source;
		this.items = items;
	}
}
