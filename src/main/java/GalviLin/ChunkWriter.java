package GalviLin;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a cached feed given chunk by chunk and pushes its items to the context. The feed is RSS
 * as FeedWriter writes it: the channel's elements before the first item are set on the
 * context's channel item; each complete item element is pushed as an item as soon as its end has
 * arrived. An element x becomes rss:x, x:name (the prefix RSS gives unprefixed names) becomes
 * name, other prefixed names are kept with their namespace; a repeated element adds a value.
 */
public class ChunkWriter {
	private RenderContext context;
	private StringBuffer pending = new StringBuffer();
	private boolean headerRead = false;

	public ChunkWriter(RenderContext context) {
		this.context = context;
	}

	public void write(String chunk) {
		pending.append(chunk);
		while (true) {
			String text = pending.toString();
			int start = itemStart(text);
			if (!headerRead) {
				int end = start != -1 ? start : text.indexOf("</channel>");
				if (end == -1) {
					return;
				}
				int channel = text.indexOf("<channel");
				if (channel != -1 && channel < end) {
					readElements(text.substring(channel, end) + "</channel>", context.getChannelItem());
				}
				headerRead = true;
				pending.delete(0, end);
				continue;
			}
			int close = start == -1 ? -1 : text.indexOf("</item>", start);
			if (close == -1) {
				return;
			}
			DataNode item = new DataNode("item");
			readElements(text.substring(start, close + "</item>".length()), item);
			pending.delete(0, close + "</item>".length());
			context.pushItem(item);
		}
	}

	/**
	 * The index of the first item element's start tag, or -1.
	 */
	private static int itemStart(String text) {
		int plain = text.indexOf("<item>");
		int withAttributes = text.indexOf("<item ");
		return plain == -1 ? withAttributes : withAttributes == -1 ? plain : Math.min(plain, withAttributes);
	}

	/**
	 * Sets the child elements of the fragment's root element on the node.
	 */
	private static void readElements(String xml, DataNode node) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ByteUtils.toBytes(xml))).getDocumentElement();
		} catch (Exception ex) {
			throw new RenderException("rsb:cache", "The cached feed can not be read: " + CodedException.messageOf(ex));
		}
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			if (name.startsWith("xmlns:") && !name.equals("xmlns:x")) {
				node.getNamespaces().put(name.substring(6), attributes.item(i).getNodeValue());
			}
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = n.getNodeName();
			name = name.startsWith("x:") ? name.substring(2) : name.indexOf(':') == -1 ? "rss:" + name : name;
			node.setValue(name + "#", n.getTextContent());
		}
	}
}
