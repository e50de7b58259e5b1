package GalviLin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the items as an Atom feed (format atom). The feed's title, subtitle and link come from
 * the channel's rss:title, rss:description and rss:link. In an entry rss:title, rss:link,
 * rss:description, rss:guid, rss:pubdate, rss:author and rss:category become title, link,
 * content, id, updated, author and category; other rss: attributes are not written; other
 * prefixed names keep their prefix and unprefixed names get the prefix x, as in RSS; names
 * starting with '_' are not written.
 */
public class AtomRenderer implements RenderListener {
  public void begin(RenderContext context) {
    DataNode channel = context.getChannelItem();
    String link = StringUtils.valueOrDefault(channel.getValue("rss:link", false), "");
    write(context, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:rsb=\""
        + ConnectorRuntime.NS_OPS + "\">\n<title>" + escape(channel.getValue("rss:title", false)) + "</title>\n<subtitle>"
        + escape(channel.getValue("rss:description", false)) + "</subtitle>\n<link href=\"" + escape(link) + "\"/>\n<id>"
        + escape(link) + "</id>\n<updated>" + RsbUtils.currentTimestamp() + "</updated>\n");
  }

  public void writeItem(RenderContext context, DataSet item) {
    StringBuffer sb = new StringBuffer("<entry" + RsbUtils.buildNamespaceDeclarations(item, new Hashtable(), false) + ">\n");
    boolean cdata = "true".equals(item.getValue("_cdata_description", false));
    Vector names = item.listNames(null, false);
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      String lower = name.toLowerCase();
      if (name.startsWith("_") || name.indexOf('@') != -1) continue;
      Vector values = item.getValues(name, false);
      for (int v = 0; v < values.size(); v++) {
        String value = (String)values.elementAt(v);
        if (lower.equals("rss:title")) {
          sb.append("<title>" + escape(value) + "</title>\n");
        } else if (lower.equals("rss:link")) {
          sb.append("<link href=\"" + escape(value) + "\"/>\n");
        } else if (lower.equals("rss:description")) {
          sb.append("<content type=\"html\">" + (cdata ? "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>" : escape(value)) + "</content>\n");
        } else if (lower.equals("rss:guid")) {
          sb.append("<id>" + escape(value) + "</id>\n");
        } else if (lower.equals("rss:pubdate")) {
          sb.append("<updated>" + escape(value) + "</updated>\n");
        } else if (lower.equals("rss:author")) {
          sb.append("<author><name>" + escape(value) + "</name></author>\n");
        } else if (lower.equals("rss:category")) {
          sb.append("<category term=\"" + escape(value) + "\"/>\n");
        } else if (!lower.startsWith("rss:")) {
          String tag = name.indexOf(':') == -1 ? "x:" + name : name;
          sb.append("<" + tag + ">" + escape(value) + "</" + tag + ">\n");
        }
      }
    }
    write(context, sb.append("</entry>\n").toString());
  }

  public void writeError(RenderContext context, OperationException error) {
    write(context, "<entry>\n<title>Error</title>\n<rsb:ecode>" + escape(error.getCode()) + "</rsb:ecode>\n<rsb:emessage>"
        + escape(CodedException.messageOf(error)) + "</rsb:emessage>\n</entry>\n");
  }

  public void end(RenderContext context) {
    write(context, "</feed>\n");
  }

  private static String escape(String text) {
    return RsbUtils.escapeXml(StringUtils.valueOrDefault(text, ""));
  }

  private void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(text));
    } catch (IOException ex) {
      throw new RenderException("atom", "Unable to write the feed to the response: " + CodedException.messageOf(ex));
    }
  }
}
