/*
 * Reads query rows by first advancing a QueryRowReader and then waiting on a bounded page buffer
 * for the item to expose as current. The buffer is registered with the same visitor that the inner
 * reader receives. Name, column, parameter and metadata calls go straight to the inner reader.
 */
package GalviLin;

import java.util.Hashtable;
import java.util.List;

class PagedQueryReader implements RowReader
{
	private PageBuffer pageBuffer;
	private QueryRowReader reader;
	private int timeoutMillis = -1;
	private PageItem currentItem;

	public final String pageBufferName = "QueryPageBuffer";

	public PagedQueryReader(BaseConnection connection,
							DataSettings props,
							RowVisitor visitor,
							Hashtable values,
							StatementText statement,
							QueryScope queryScope,
							Object scope,
							int errorOption
							) throws RenderException
	{
		this.reader = new QueryRowReader(connection, props, visitor, values, statement, queryScope, scope, errorOption);

		// The capacity comes from a global setting and defaults to 15 pages.
		pageBuffer = new BoundedPageBuffer(GlobalSettings.current.getInt(ConnectionProperty.PageBufferMaxPages, //
					15
					), props);

		final String timeout = props.getProperty("Timeout");
		if (!RsbUtils.isEmpty(timeout))
		{
			// Timeout is given in seconds, so "30" gives 30000 ms. For "0", a negative number or
			// unparsable text, the default -1 times 1000 is not positive, so the value ends up as
			// -1.
			timeoutMillis = StringUtils.parseIntOr(timeout, -1) * 1000;
			if (timeoutMillis <= 0){
				timeoutMillis = -1;
			}

		}
		// The visitor must know the buffer by this name before rows are read.
		visitor.register(pageBufferName, pageBuffer);


	}

	@Override
	public PageItem getCurrentItem() throws RenderException
	{
		return currentItem;
	}

	@Override
	public void close() throws Exception
	{
		reader.close();
		pageBuffer.close();
	}

	@Override
	public boolean next() throws Exception
	{
		if(!reader.next()) return false;
		reader.getColumns();
		// A null from take ends iteration even though the inner reader has already advanced.
		currentItem = pageBuffer.take(timeoutMillis);
		return currentItem != null;
	}

	@Override
	public String getName() throws Exception
	{
		return reader.getName();
	}

	@Override
	public List<Property> getColumns() throws Exception
	{
		return reader.getColumns();
	}

	@Override
	public List<Property> getParameters() throws Exception
	{
		return reader.getParameters();
	}

	@Override
	public ResultMetadata getMetadata() throws Exception
	{
		return reader.getMetadata();
	}
}
