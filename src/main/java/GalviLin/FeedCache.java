/*
 * Keeps a feed's items in memory and optionally in a cache file. A reader, built from a url or a
 * provider, delivers items to addItem because updateFeed pushes this object as the context's sink;
 * loadCache does the same with the cache file. After an update, index 0 of items holds the feed
 * header and the rest hold items, the layout writeCache expects. updateMode chooses between
 * loading fresh items, reading the cache, or merging, where only fresh items absent from the cache
 * are returned.
 */
package GalviLin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class FeedCache implements RowSink
{

	/**
	 * The values overlap: MODE_FILE and MODE_UPDATE are both 1, MODE_MERGE and MODE_NONE both 0.
	 * cacheMode is only tested against MODE_FILE and updateMode against the others, so with the
	 * default cacheMode loadCache reads nothing.
	 */
	public static  int MODE_FILE = 1;
	public static  int MODE_UPDATE = 1;
	public static  int MODE_REFRESH = 2;
	public static  int MODE_ITEMS = 3;
	public static  int MODE_MERGE = 0;
	public static  int MODE_NONE = 0;
	public String lastModified = null;
	public String cacheFile = null;
	public int cacheMode = MODE_NONE;
	public boolean matchByLink = false;
	private Vector items = new Vector();
	public int updateMode = MODE_UPDATE;
	public DataNode feed = null;
	private Vector oldItems = new Vector();
	private Operation reader = null;
	public int pending = 0;
	private String url = "";
	public boolean appendQuery = false;

	/**
	 * Writes the feed header (first element) and the following items to the cache file.
	 */
	public static void writeCache(RenderContext ctx, Vector items, String file)
	      throws RenderException
	{
		OutputStream cacheStream = null;
		// An empty list writes nothing and leaves any existing file as it is; a null file is an
		// error only when there is something to write.
		if (items == null || items.size() == 0)
		{
			return;
		}
		if (file == null)
		{

			throw new RenderException("rsb:cache",
			      "A file name should be specified to use feed caching.");
		}
		// The first element is the header; it is stamped with the current time as rss:cached_date
		// before writing, so the caller's node changes too.
		DataNode resp = (DataNode) items.elementAt(0);
		String currentDT = new Date().toGMTString();
		FeedWriter writer = null;
		try
		{
			resp.setValue("rsb:cached_date", currentDT);
			cacheStream = new java.io.FileOutputStream(file);
			writer = new FeedWriter();
			writer.header = resp;
			writer.stream = cacheStream;
			for (int i = 1; i < items.size(); i++)
			{
				writer.addItem(null, (DataNode) items.elementAt(i));
			}
		}
		catch (IOException io_exc)
		{
			throw new RenderException("rsb:cache",
			      "Failed to cache the feed due to the following error. " + CodedException.messageOf(io_exc));
		}
		catch (RenderException e)
		{
			// A render error while writing items is added to the output as an error entry instead
			// of being thrown.
			if (writer != null)
			{
				writer.addError(null, e);
			}
		}
		finally
		{
			if (writer != null)
			{
				// finish runs before the stream is closed, while the writer can still write to it;
				// a failure to close is swallowed.
				writer.finish(null);
			}
			if (cacheStream != null)
			{
				try
				{
					cacheStream.close();
				}
				catch (Exception exc)
				{}
			}
		}

	}

	/**
	 * Creates a cache for the resource at the given url.
	 */
	public FeedCache(String nsName, String url)
	      throws RenderException
	{

		this.url = url;
		reader = RsbUtils.createResource(nsName, url);
	}

	/**
	 * Creates a cache for the resource at the given url, resolved in the given context.
	 */
	public FeedCache(RenderContext ctx, String nsName, String url)
	      throws RenderException
	{

		this.url = url;
		reader = RsbUtils.resolveResource(ctx, nsName, url);
	}

	/**
	 * Creates a cache that reads its items from the given provider.
	 */
	public FeedCache(RenderContext ctx, String nsName, FeedProvider provider)
	      throws RenderException
	{
		reader = new ProviderOperation(provider);
	}

	private boolean isSameItem(DataNode a, DataNode b, boolean matchByLink)
	{
		String aGuid = a.getValue("rss:guid", false);
		String bGuid = b.getValue("rss:guid", false);
		String aLink = a.getValue("rss:link", false);
		String bLink = b.getValue("rss:link", false);

		// A guid on both sides decides alone; links are compared only when matchByLink is set and
		// a guid is missing on one side. Items with neither never match, so a merge always counts
		// them as new.
		if (aGuid != null && bGuid != null)
		{
			return aGuid.equals(bGuid);
		}
		else if (aLink != null && bLink != null && matchByLink)
		{
			return aLink.equals(bLink);
		}
		else
		{
			return false;
		}
	}

	@Override
	public void addItem(RenderContext ctx, DataNode item)
	      throws RenderException
	{
		item = DataNode.copy(item, false);
		items.addElement(item);
	}

	/**
	 * Returns the live list; a merge replaces the field, so a reference taken earlier no longer
	 * follows it.
	 */
	public Vector getItems()
	{
		return items;
	}

	public void refresh(RenderContext ctx) throws RenderException
	{
		updateFeed(ctx, new DataNode());
	}

	public void updateFeed(RenderContext ctx, DataNode query)
	      throws RenderException
	{
		Vector newItems = null;
		if (updateMode == MODE_MERGE || updateMode == MODE_UPDATE
		      || updateMode == MODE_ITEMS)
		{
			ctx.pushInput(new DataNode());
			ctx.pushMeta(query);
			try
			{
				if (!appendQuery)
				{
					ctx.pushScope(new DataNode());
				}
				ctx.pushSink(this);
				reader.load(ctx, false);
				// When MODE_ITEMS loads nothing, the cache's contents stand in for fresh items;
				// otherwise the query node, pushed as meta during the load, becomes the header at
				// index 0.
				if (updateMode == MODE_ITEMS && items.size() <= 0)
				{
					loadCache(ctx);
				}
				else
				{
					items.insertElementAt(query, 0);

				}
			}
			finally
			{
				ctx.popSink();
				ctx.popMeta();
				ctx.popInput();
				if (!appendQuery)
				{
					ctx.popScope();
				}
			}
		}
		else if (updateMode == MODE_REFRESH)
		{
			loadCache(ctx);
		}

		if (updateMode == MODE_MERGE)
		{
			// Fresh items move to oldItems and the cache's contents to newItems; items restarts
			// with only the fresh header. The cached header is swapped for a node with an empty
			// rss:treatas, which is what gets written back.
			oldItems = items;
			items = new Vector();
			loadCache(ctx);
			newItems = items;
			items = new Vector();
			items.insertElementAt(oldItems.elementAt(0), 0);
			DataNode newResp = new DataNode();
			newResp.setValue("rss:treatas", "");
			if (newItems.size() > 0)
			{
				newItems.remove(0);
			}
			newItems.insertElementAt(newResp, 0);
			// Each fresh item is sought in the cache from its own index forward, then from j-1
			// back to 1; one not found is returned in items and a key node (guid#, and link# when
			// matchByLink) is appended to newItems. Example: fresh [H, A, B] and cache [H', B]
			// give newItems [R, B, keyA]; A is not found, B is, so items ends as [H, A].
			for (int j = 1; j < oldItems.size(); j++)
			{

				DataNode oldItem = (DataNode) oldItems.elementAt(j);
				boolean found = false;
				for (int i = j; i < newItems.size(); i++)
				{
					if (isSameItem(oldItem,
					      (DataNode) newItems.elementAt(i), matchByLink))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{

					for (int i = j - 1; i >= 1 && i < newItems.size(); i--)
					{
						if (isSameItem(oldItem,
						      (DataNode) newItems.elementAt(i),
						      matchByLink))
						{
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					items.add(oldItem);
					DataNode key = new DataNode();
					boolean addKey = false;
					if (oldItem.getValue("rss:guid", false) != null)
					{
						key.setValue("rss:guid#", oldItem
						      .getValue("rss:guid", false));
						addKey = true;
					}
					if (oldItem.getValue("rss:link", false) != null
					      && matchByLink)
					{
						key.setValue("rss:link#", oldItem
						      .getValue("rss:link", false));
						addKey = true;
					}
					if (addKey)
					{
						newItems.add(key);
					}
				}
			}
		}
		// MODE_REFRESH never writes; a merge writes the cache plus the new keys, not the returned
		// items.
		if (cacheFile != null)
		{
			if (updateMode == MODE_UPDATE || updateMode == MODE_ITEMS)
			{
				writeCache(ctx, items, cacheFile);
			}
			else if (updateMode == MODE_MERGE)
			{
				writeCache(ctx, newItems, cacheFile);
			}
		}
	}

	private String buildUrl(String url, DataNode query)
	{
		String queryStr = RsbUtils.buildQueryString(query);
		String realUrl = url;
		if (!queryStr.equals(""))
		{
			realUrl += "?" + queryStr;
		}
		return realUrl;
	}

	/**
	 * An out-of-range index gives null instead of an exception; index 0 is the header after an
	 * update.
	 */
	public DataNode getItem(int i)
	{
		try
		{
			return (DataNode) items.elementAt(i);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getItemCount()
	{
		return items.size();
	}

	private void loadCache(RenderContext ctx) throws RenderException
	{

		if (appendQuery)
		{
			RsbUtils.urlEncode(buildUrl(url, ctx.getCurrentItem()));
		}
		else
		{
			RsbUtils.urlEncode(url);
		}
		if (cacheMode == MODE_FILE)
		{

			if (cacheFile == null)
			{
				throw new RenderException("rsb:cache",
				      "A file name should be specified to use feed caching.");
			}
			File file = new File(cacheFile);
			// A missing cache file is not an error: nothing is added, which a merge treats as an
			// empty cache.
			if (file.exists())
			{

				lastModified = new Date(file.lastModified()).toGMTString();
				try
				{
					DataNode query = ctx.getRequestData();
					DataNode oldFeed = new DataNode();
					ctx.pushMeta(oldFeed);
					ctx.pushInput(query);
					ctx.pushSink(this);
					String fileUrl = cacheFile;
					if (fileUrl.indexOf("://") == -1)
					{
						fileUrl = "file://" + fileUrl;
					}
					new UrlFeedReader(fileUrl)
					      .read(ctx, false);
					// The meta node pushed for the read is inserted at index 0 as the cached
					// header, ahead of the items just read.
					items.add(0, oldFeed);
				}
				finally
				{
					ctx.popInput();
					ctx.popMeta();
					ctx.popSink();
				}
			}
		}
	}
}
