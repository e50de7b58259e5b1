package GalviLin;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes the items as JSON (format json): one object with the channel's attributes and an
 * "items" array of objects. An rss:x attribute is named x, other names are kept as they are,
 * names starting with '_' are not written; a value is a string, several values an array of
 * strings. An error is an item with title "Error" and rsb:ecode and rsb:emessage.
 */
public class JsonRenderer implements RenderListener {
  private int count = 0;

  public void begin(RenderContext context) {
    String channel = members(context.getChannelItem());
    write(context, "{" + channel + (channel.length() > 0 ? "," : "") + "\"items\":[");
  }

  public void writeItem(RenderContext context, DataSet item) {
    write(context, (count++ > 0 ? "," : "") + "\n{" + members(item) + "}");
  }

  public void writeError(RenderContext context, OperationException error) {
    write(context, (count++ > 0 ? "," : "") + "\n{\"title\":\"Error\",\"rsb:ecode\":\"" + JsonUtil.escape(error.getCode())
        + "\",\"rsb:emessage\":\"" + JsonUtil.escape(CodedException.messageOf(error)) + "\"}");
  }

  public void end(RenderContext context) {
    write(context, "\n]}");
  }

  /**
   * The written attributes of the item as JSON members, comma-separated.
   */
  private static String members(DataSet item) {
    StringBuffer sb = new StringBuffer();
    Vector names = item.listNames(null, false);
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      if (name.startsWith("_")) continue;
      Vector values = item.getValues(name, false);
      if (sb.length() > 0) sb.append(',');
      sb.append('"').append(JsonUtil.escape(name.toLowerCase().startsWith("rss:") ? name.substring(4) : name)).append("\":");
      if (values.size() == 1) {
        sb.append('"').append(JsonUtil.escape((String)values.elementAt(0))).append('"');
      } else {
        sb.append('[');
        for (int v = 0; v < values.size(); v++) {
          sb.append(v > 0 ? "," : "").append('"').append(JsonUtil.escape((String)values.elementAt(v))).append('"');
        }
        sb.append(']');
      }
    }
    return sb.toString();
  }

  protected void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(text));
    } catch (IOException ex) {
      throw new RenderException("json", "Unable to write the feed to the response: " + CodedException.messageOf(ex));
    }
  }
}
