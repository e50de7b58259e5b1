package GalviLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
	 * Fetches the url (a file:// path is read from disk) with the credentials, headers, method
	 * and proxy of the call running (or the request's proxy settings), and reads the feed: the
	 * channel's elements become attributes of the info node (rss:title ...), each item an item
	 * pushed to the context. With headerOnly, only the channel is read.
	 */
	public void read(RenderContext ctx, boolean headerOnly) throws RenderException {
		Document doc;
		try {
			byte[] body = fetch(ctx);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (RenderException e) {
			throw e;
		} catch (Exception e) {
			throw new RenderException("rsb:http", "Could not read the feed " + url + ": " + CodedException.messageOf(e));
		}
		Element channel = child(doc.getDocumentElement(), "channel");
		if (channel == null) {
			throw new RenderException("rsb:http", "The resource " + url + " is not an RSS feed.");
		}
		DataNode header = ctx.getInfoNode();
		for (Node n = channel.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && !isItem(n)) {
				header.setValue(nameOf(n), n.getTextContent());
				keepNamespace(header, n);
			}
		}
		for (Node n = channel.getFirstChild(); n != null && !headerOnly; n = n.getNextSibling()) {
			if (isItem(n)) {
				DataNode item = ctx.getCurrentItem();
				item.clear();
				for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
					if (a instanceof Element) {
						item.setValue(nameOf(a) + "#", a.getTextContent());
						keepNamespace(item, a);
					}
				}
				ctx.pushItem(item);
			}
		}
	}

	private byte[] fetch(RenderContext ctx) throws IOException {
		if (url.toLowerCase().startsWith("file://")) {
			return readAll(new FileInputStream(new File(url.substring("file://".length()))));
		}
		AuthInfo auth = ctx.getAuthInfo();
		String proxyHost = auth != null && !RsbUtils.isEmpty(auth.proxyHost) ? auth.proxyHost : ctx.flags.proxyServer;
		int proxyPort = auth != null && auth.proxyPort > 0 ? auth.proxyPort : RsbUtils.parseIntOrZero(ctx.flags.proxyPort);
		Proxy proxy = RsbUtils.isEmpty(proxyHost) ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		String proxyUser = null;
		String proxyPassword = null;
		if (proxy != Proxy.NO_PROXY) {
			proxyUser = auth != null && !RsbUtils.isEmpty(auth.proxyUser) ? auth.proxyUser : ctx.flags.proxyUser;
			proxyPassword = auth != null && auth.proxyPassword != null ? auth.proxyPassword : ctx.flags.proxyPassword;
			if (!RsbUtils.isEmpty(proxyUser) && (auth == null || auth.proxyAuthScheme == 0)) {
				conn.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
			}
		}
		if (auth != null && (auth.authScheme == 1 && !RsbUtils.isEmpty(auth.user) || auth.proxyAuthScheme == 1 && !RsbUtils.isEmpty(proxyUser))) {
			// digest: the JDK answers the server's (or proxy's) challenge with these credentials
			final String[] server = { auth.user, auth.password == null ? "" : auth.password };
			final String[] viaProxy = { proxyUser, proxyPassword == null ? "" : proxyPassword };
			conn.setAuthenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					String[] pair = getRequestorType() == RequestorType.PROXY ? viaProxy : server;
					return pair[0] == null ? null : new PasswordAuthentication(pair[0], pair[1].toCharArray());
				}
			});
		}
		if (auth != null) {
			if (!RsbUtils.isEmpty(auth.user) && auth.authScheme == 0) {
				conn.setRequestProperty("Authorization", basic(auth.user, auth.password));
			}
			if (!RsbUtils.isEmpty(auth.headers)) {
				String[] lines = auth.headers.split("\r?\n");
				for (int i = 0; i < lines.length; i++) {
					int colon = lines[i].indexOf(':');
					if (colon > 0) {
						conn.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
					}
				}
			}
			if (!RsbUtils.isEmpty(auth.httpMethod)) {
				String method = auth.httpMethod.toUpperCase();
				conn.setRequestMethod(method);
				if (method.equals("POST") || method.equals("PUT")) {
					// the call's input item (in=) is the form it sends
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.getOutputStream().write(RsbUtils.buildQueryString(ctx.getRequestData()).getBytes("UTF-8"));
				}
			}
		}
		int status = conn.getResponseCode();
		if (status >= 400) {
			throw new RenderException("rsb:http", "The server answered " + status + " " + conn.getResponseMessage() + " for " + url + ".");
		}
		return readAll(conn.getInputStream());
	}

	private static String basic(String user, String password) throws IOException {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean isItem(Node n) {
		return n instanceof Element && n.getNamespaceURI() == null && "item".equals(n.getLocalName());
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Records the namespace of a prefixed element on the item, so that it is written with it.
	 */
	private static void keepNamespace(DataNode item, Node n) {
		if (n.getNamespaceURI() != null && n.getPrefix() != null) {
			item.getNamespaces().put(n.getPrefix(), n.getNamespaceURI());
		}
	}

	/** The elements RSS 2.0 defines in a channel or item, read as rss:name. */
	private static final String RSS_NAMES = " title link description language copyright managingEditor webMaster pubDate"
			+ " lastBuildDate category generator docs cloud ttl image rating textInput skipHours skipDays"
			+ " author comments enclosure guid source ";

	/**
	 * The attribute name of an element: rss:name for RSS's own, prefix:name for those of another
	 * namespace, else its name.
	 */
	private static String nameOf(Node n) {
		String name = n.getLocalName();
		if (n.getNamespaceURI() == null) {
			return RSS_NAMES.indexOf(" " + name + " ") != -1 ? "rss:" + name : name;
		}
		return (n.getPrefix() == null ? "x" : n.getPrefix()) + ":" + name;
	}
}
