package GalviLin;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes the items as plain text (format console): each item as lines "name: value" (one line
 * per value; names starting with '_' are left out), followed by an empty line; an error as the
 * line "Error code: message".
 */
public class ConsoleRenderer implements RenderListener {
  public void begin(RenderContext context) {
  }

  public void writeItem(RenderContext context, DataSet item) {
    StringBuffer sb = new StringBuffer();
    Vector names = item.listNames(null, false);
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      if (name.startsWith("_")) continue;
      Vector values = item.getValues(name, false);
      for (int v = 0; v < values.size(); v++) {
        sb.append(name).append(": ").append((String)values.elementAt(v)).append("\n");
      }
    }
    write(context, sb.append("\n").toString());
  }

  public void writeError(RenderContext context, OperationException error) {
    write(context, "Error " + error.getCode() + ": " + CodedException.messageOf(error) + "\n");
  }

  public void end(RenderContext context) {
  }

  private void write(RenderContext context, String text) {
    try {
      context.getOutputStream().write(ByteUtils.toBytes(text));
    } catch (IOException ex) {
      throw new RenderException("console", "Unable to write the text to the response: " + CodedException.messageOf(ex));
    }
  }
}
