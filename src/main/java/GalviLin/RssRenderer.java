package GalviLin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the items as an RSS 2.0 feed (format rss, the default). The channel comes from the
 * context's channel item. An rss:x attribute becomes the element x, other prefixed names keep
 * their prefix, unprefixed names get the prefix x (see RsbUtils.buildNamespaceDeclarations), and
 * names starting with '_' are not written.
 */
public class RssRenderer implements RenderListener {
  /**
   * False when rss was not asked for but is the fallback: then a request that emits no item
   * gets no feed, and its response is only what the script printed, as HTML.
   */
  private boolean requested;
  private boolean started = false;

  public RssRenderer(boolean requested) {
    this.requested = requested;
  }

  /**
   * The feed header is written with the first item, error or end.
   */
  public void begin(RenderContext context) {
  }

  public void writeItem(RenderContext context, DataSet item) {
    start(context);
    write(context, itemText(item));
  }

  public void writeError(RenderContext context, OperationException error) {
    start(context);
    write(context, errorText(error));
  }

  /**
   * The item element of the item (FeedWriter writes its items the same way).
   */
  static String itemText(DataSet item) {
    StringBuffer sb = new StringBuffer("<item" + RsbUtils.buildNamespaceDeclarations(item, new Hashtable(), false) + ">\n");
    appendElements(sb, item, false);
    return sb.append("</item>\n").toString();
  }

  /**
   * The error as an item titled Error with rsb:ecode and rsb:emessage.
   */
  static String errorText(OperationException error) {
    return "<item>\n<title>Error</title>\n<rsb:ecode>" + RsbUtils.escapeXml(error.getCode())
        + "</rsb:ecode>\n<rsb:emessage>" + RsbUtils.escapeXml(CodedException.messageOf(error)) + "</rsb:emessage>\n</item>\n";
  }

  public void end(RenderContext context) {
    if (!started && !requested) {
      if (context.getProperty("_httpheaders") != null) {
        context.getProperty("_httpheaders").set("Content-Type", "text/html;charset=utf-8");
      }
      return;
    }
    start(context);
    write(context, "</channel>\n</rss>\n");
  }

  private void start(RenderContext context) {
    if (started) return;
    started = true;
    write(context, feedStart(context.getChannelItem()));
  }

  /**
   * The start of the feed up to its items: the channel's title, link, description and other
   * attributes.
   */
  static String feedStart(DataSet channel) {
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<rss version=\"2.0\" xmlns:rsb=\"" + ConnectorRuntime.NS_OPS + "\"><channel"
        + RsbUtils.buildNamespaceDeclarations(channel, new Hashtable(), false) + ">\n");
    sb.append("<title>" + RsbUtils.escapeXml(StringUtils.valueOrDefault(channel.getValue("rss:title", false), "")) + "</title>\n");
    sb.append("<link>" + RsbUtils.escapeXml(StringUtils.valueOrDefault(channel.getValue("rss:link", false), "")) + "</link>\n");
    sb.append("<description>" + RsbUtils.escapeXml(StringUtils.valueOrDefault(channel.getValue("rss:description", false), "")) + "</description>\n");
    appendElements(sb, channel, true);
    return sb.toString();
  }

  /**
   * One element per value; a channel's title, link and description are written by start. SOAP
   * writes its items the same way.
   */
  static void appendElements(StringBuffer sb, DataSet item, boolean channel) {
    Vector names = item.listNames(null, false);
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      String lower = name.toLowerCase();
      if (name.startsWith("_") || name.indexOf('@') != -1
          || (channel && (lower.equals("rss:title") || lower.equals("rss:link") || lower.equals("rss:description")))) {
        continue;
      }
      String tag = lower.startsWith("rss:") ? name.substring(4) : (name.indexOf(':') == -1 ? "x:" + name : name);
      Vector values = item.getValues(name, false);
      // push encoding="cdata" marks the item's description to go as CDATA instead of escaped
      boolean cdata = lower.equals("rss:description") && "true".equals(item.getValue("_cdata_description", false));
      for (int v = 0; v < values.size(); v++) {
        String value = (String)values.elementAt(v);
        sb.append("<" + tag + ">" + (cdata ? "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>" : RsbUtils.escapeXml(value)) + "</" + tag + ">\n");
      }
    }
  }

  private void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(text));
    } catch (IOException ex) {
      throw new RenderException("rss", "Unable to write the feed to the response: " + CodedException.messageOf(ex));
    }
  }
}
