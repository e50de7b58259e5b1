package GalviLin;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes the items through a custom Formatter (a format named after a feed formatter): the
 * first item is formatted with the arguments, the request's other tags without their '@'
 * ("?@myformat&amp;@sep=;" gives "sep=;"), each further item on its own, then the formatter's
 * finish. An error is written as the line "Error code: message".
 */
public class FormatterRenderer implements RenderListener {
  private Formatter formatter;
  private boolean first = true;

  public FormatterRenderer(Formatter formatter) {
    this.formatter = formatter;
  }

  public void begin(RenderContext context) {
  }

  public void writeItem(RenderContext context, DataSet item) {
    DataNode node = new DataNode(item.name);
    node.copyFrom(item, false);
    if (first) {
      first = false;
      write(context, formatter.format(new DataWrapper(node), arguments(context)));
    } else {
      write(context, formatter.formatItem(new DataWrapper(node)));
    }
  }

  public void writeError(RenderContext context, OperationException error) {
    write(context, "Error " + error.getCode() + ": " + CodedException.messageOf(error) + "\n");
  }

  public void end(RenderContext context) {
    write(context, formatter.finish());
  }

  /**
   * The request's tags after the one naming the format, without their '@'.
   */
  private static String[] arguments(RenderContext context) {
    Vector args = new Vector();
    String[] tags = StringUtils.split(context.flags.log, false, "\t");
    boolean formatSeen = false;
    for (int i = 0; tags != null && i < tags.length; i++) {
      String tag = tags[i].startsWith("@") ? tags[i].substring(1) : tags[i];
      if (!formatSeen && tag.equalsIgnoreCase(context.flags.format)) {
        formatSeen = true;
      } else if (tag.length() > 0) {
        args.add(tag);
      }
    }
    String[] result = new String[args.size()];
    args.copyInto(result);
    return result;
  }

  private void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(StringUtils.valueOrDefault(text, "")));
    } catch (IOException ex) {
      throw new RenderException("format", "Unable to write the formatted feed to the response: " + CodedException.messageOf(ex));
    }
  }
}
