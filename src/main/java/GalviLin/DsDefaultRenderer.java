package GalviLin;

/**
 * Writes the service document as XML (format dsdefault): an AtomPub service with one workspace
 * whose collections are the entity sets of the rows (odata:name, odata:url, odata:kind); from
 * version 4.0 singletons and function imports are listed too.
 */
public class DsDefaultRenderer extends AbstractODataWriter {
  private boolean started = false;

  public void writeItem(RenderContext context, DataSet item) {
    start(context);
    String kind = item.getValue("odata:kind", false);
    String element = "collection";
    if ("Singleton".equals(kind) || "FunctionImport".equals(kind)) {
      if (version < 4.0) {
        return;
      }
      element = "Singleton".equals(kind) ? "m:singleton" : "m:function-import";
    } else if ("Event".equals(kind)) {
      return;
    }
    buffer.append(INDENT_2).append("<").append(element).append(" href=\"").append(RsbUtils.escapeXml(item.getValue("odata:url", false))).append("\">");
    buffer.append("<atom:title type=\"text\">").append(RsbUtils.escapeXml(item.getValue("odata:name", false))).append("</atom:title>");
    buffer.append("</").append(element).append(">\n");
  }

  public void end(RenderContext context) {
    start(context);
    buffer.append(INDENT).append("</workspace>\n</service>\n");
    flushResponse(context);
  }

  private void start(RenderContext context) {
    if (started) {
      return;
    }
    started = true;
    String root = serviceRoot(context.getData());
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    buffer.append("<service xml:base=\"").append(RsbUtils.escapeXml(root)).append("\" xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"");
    if (version >= 4.0) {
      buffer.append(" xmlns:m=\"").append(metadataNamespace()).append("\" m:context=\"").append(RsbUtils.escapeXml(root)).append("$metadata\"");
    }
    buffer.append(">\n").append(INDENT).append("<workspace>\n");
    buffer.append(INDENT_2).append("<atom:title type=\"text\">Default</atom:title>\n");
  }
}
