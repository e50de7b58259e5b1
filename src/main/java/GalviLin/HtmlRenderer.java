package GalviLin;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes the items as an HTML table (format html), the page a web query reads: the columns are
 * the first item's attributes (rss:x is headed x; names starting with '_' are left out, and rss:
 * attributes too with ex_non_rss), one row per item, several values joined with line breaks.
 * Errors are listed below the table.
 */
public class HtmlRenderer implements RenderListener {
  private Vector columns = null;
  private boolean excludeNonRss = false;
  private StringBuffer errors = new StringBuffer();

  public void begin(RenderContext context) {
    excludeNonRss = RsbUtils.containsText("ex_non_rss", context.flags);
    String title = RsbUtils.escapeXml(StringUtils.valueOrDefault(context.getChannelItem().getValue("rss:title", false), ""));
    write(context, "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n<title>" + title
        + "</title>\n</head>\n<body>\n<table border=\"1\">\n");
  }

  public void writeItem(RenderContext context, DataSet item) {
    StringBuffer sb = new StringBuffer();
    if (columns == null) {
      columns = new Vector();
      Vector names = item.listNames(null, false);
      sb.append("<tr>");
      for (int i = 0; i < names.size(); i++) {
        String name = (String)names.elementAt(i);
        boolean rss = name.toLowerCase().startsWith("rss:");
        if (name.startsWith("_") || (rss && excludeNonRss)) continue;
        columns.add(name);
        sb.append("<th>").append(RsbUtils.escapeXml(rss ? name.substring(4) : name)).append("</th>");
      }
      sb.append("</tr>\n");
    }
    sb.append("<tr>");
    for (int i = 0; i < columns.size(); i++) {
      Vector values = item.getValues((String)columns.elementAt(i), true);
      sb.append("<td>");
      for (int v = 0; values != null && v < values.size(); v++) {
        sb.append(v > 0 ? "<br/>" : "").append(RsbUtils.escapeXml((String)values.elementAt(v)));
      }
      sb.append("</td>");
    }
    write(context, sb.append("</tr>\n").toString());
  }

  public void writeError(RenderContext context, OperationException error) {
    errors.append("<p class=\"error\"><b>" + RsbUtils.escapeXml(error.getCode()) + "</b>: "
        + RsbUtils.escapeXml(CodedException.messageOf(error)) + "</p>\n");
  }

  public void end(RenderContext context) {
    write(context, "</table>\n" + errors + "</body>\n</html>\n");
  }

  private void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(text));
    } catch (IOException ex) {
      throw new RenderException("html", "Unable to write the page to the response: " + CodedException.messageOf(ex));
    }
  }
}
