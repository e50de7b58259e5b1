package GalviLin;

import java.util.Vector;

/**
 * Writes the result of an OData action as XML (format odata_action): a collection of the
 * action's output type with one element per row, holding the outputs the action's info declares
 * (when it declares none, every attribute of the row without a prefix and not starting with '_').
 */
public class ODataActionRenderer extends AbstractODataWriter {
  protected String actionName = "";
  protected int rows = 0;

  public void begin(RenderContext context) {
    super.begin(context);
    actionName = StringUtils.valueOrDefault(context.getData().getValue("odata:title", false), "");
    if (context.flags.elements.size() > 0) {
      entitySource = ((ScriptElement) context.flags.elements.peek()).getInfo();
    }
  }

  public void writeItem(RenderContext context, DataSet item) {
    start(context);
    rows++;
    buffer.append(INDENT).append(version < 4.0 ? "<d:element>" : "<m:element>");
    Vector names = outputNames(item);
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.elementAt(i);
      String value = item.getValue(name, false);
      buffer.append("<d:").append(name).append(value == null ? " m:null=\"true\"/>" : ">" + RsbUtils.escapeXml(value) + "</d:" + name + ">");
    }
    buffer.append(version < 4.0 ? "</d:element>\n" : "</m:element>\n");
  }

  /**
   * The error document replaces the result; end then writes nothing more.
   */
  public void writeError(RenderContext context, OperationException e) {
    super.writeError(context, e);
    rows = -1;
  }

  public void end(RenderContext context) {
    if (rows < 0) {
      return;
    }
    start(context);
    buffer.append(version < 4.0 ? "</d:" + actionName + ">\n" : "</m:value>\n");
    flushResponse(context);
  }

  /**
   * The names written for the row, in order.
   */
  protected Vector outputNames(DataSet item) {
    Vector names = new Vector();
    if (entitySource != null && entitySource.outputs.size() > 0) {
      for (int i = 0; i < entitySource.outputs.size(); i++) {
        names.addElement(((ColumnDefinition) entitySource.outputs.elementAt(i)).name);
      }
      return names;
    }
    Vector all = item.listNames(null, false);
    for (int i = 0; i < all.size(); i++) {
      String name = (String) all.elementAt(i);
      if (!name.startsWith("_") && name.indexOf(':') == -1) {
        names.addElement(all.elementAt(i));
      }
    }
    return names;
  }

  /**
   * The name of the action's output type: "Collection(<container>.<action>Output)".
   */
  protected String outputType() {
    return "Collection(" + containerName + "." + actionName + "Output)";
  }

  private void start(RenderContext context) {
    if (buffer.length() > 0 || rows > 0) {
      return;
    }
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    buffer.append(version < 4.0 ? "<d:" + actionName : "<m:value");
    buffer.append(" xmlns:d=\"").append(dataNamespace()).append("\" xmlns:m=\"").append(metadataNamespace()).append("\"");
    if (version >= 4.0) {
      buffer.append(" m:context=\"").append(RsbUtils.escapeXml(serviceRoot(context.getData()))).append("$metadata#").append(outputType()).append("\"");
    }
    buffer.append(" m:type=\"").append(version >= 4.0 ? "#" : "").append(outputType()).append("\">\n");
  }
}
