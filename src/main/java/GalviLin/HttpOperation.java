package GalviLin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An http(s) feed or service.
 */
public class HttpOperation implements Operation {
	private String url;
	private String suffix = "";

	public HttpOperation(String url) {
		this.url = url;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void load(RenderContext ctx, boolean headerOnly) throws RenderException {
		// Each item of the RSS feed at the url becomes a row: its child elements by their names.
		String target = url + suffix;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			int status = conn.getResponseCode();
			if (status >= 400) {
				InputStream err = conn.getErrorStream();
				throw new RenderException("rsb:http", "The request to " + target + " failed with status " + status + ": "
						+ (err == null ? "" : new String(err.readAllBytes(), "UTF-8")));
			}
			InputStream in = conn.getInputStream();
			NodeList items;
			try {
				items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
			} finally {
				in.close();
			}
			DataNode node = ctx.getCurrentItem();
			for (int i = 0; i < items.getLength(); i++) {
				node.clear();
				for (Node c = items.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element) {
						node.setValue(c.getNodeName(), c.getTextContent());
					}
				}
				ctx.pushItem(node);
			}
		} catch (RenderException e) {
			throw e;
		} catch (Exception e) {
			throw new RenderException("rsb:http", "The request to " + target + " failed: " + ExceptionUtils.messageOf(e), e);
		}
	}

	@Override
	public OperationInfo getInfo(RenderContext ctx) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
