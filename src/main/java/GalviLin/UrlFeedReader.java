package GalviLin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an RSS feed from a url: the channel goes to the context's output node and each item to
 * the context's sink.
 */
public class UrlFeedReader {
	private String url;

	public UrlFeedReader(String url) {
		this.url = url;
	}

	/**
	 * Fetches the url and pushes each item of the feed, its child elements by their names; with
	 * headerOnly none.
	 */
	public void read(RenderContext ctx, boolean headerOnly) throws RenderException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new RenderException("rsb:http", "The server answered " + status + " " + conn.getResponseMessage() + " for " + url + ".");
			}
			InputStream in = conn.getInputStream();
			NodeList items;
			try {
				items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
			} finally {
				in.close();
			}
			for (int i = 0; i < items.getLength() && !headerOnly; i++) {
				DataNode item = new DataNode("item");
				for (Node c = items.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element) {
						item.setValue(c.getNodeName() + "#", c.getTextContent());
					}
				}
				ctx.pushItem(item);
			}
		} catch (RenderException e) {
			throw e;
		} catch (Exception e) {
			throw new RenderException("rsb:http", "Could not read the feed " + url + ": " + ExceptionUtils.messageOf(e));
		}
	}
}
