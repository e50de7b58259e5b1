package GalviLin;

/**
 * Writes the service document as JSON (format dsdefault_json): from version 3.0 the "value" list
 * of name, kind (4.0) and url of each row; in version 2.0 {"d":{"EntitySets":[...]}}.
 */
public class DsDefaultJsonRenderer extends AbstractODataWriter {
  private int count = 0;

  public void writeItem(RenderContext context, DataSet item) {
    start(context);
    String kind = item.getValue("odata:kind", false);
    if ("Event".equals(kind) || version < 4.0 && ("Singleton".equals(kind) || "FunctionImport".equals(kind))) {
      return;
    }
    buffer.append(count++ == 0 ? "" : ",");
    if (version < 3.0) {
      buffer.append(jsonString(item.getValue("odata:name", false)));
      return;
    }
    buffer.append("{\"name\":").append(jsonString(item.getValue("odata:name", false)));
    if (version >= 4.0) {
      buffer.append(",\"kind\":").append(jsonString(kind));
    }
    buffer.append(",\"url\":").append(jsonString(item.getValue("odata:url", false))).append("}");
  }

  public void end(RenderContext context) {
    start(context);
    buffer.append(version < 3.0 ? "]}}" : "]}");
    flushResponse(context);
  }

  private void start(RenderContext context) {
    if (buffer.length() > 0 || count > 0) {
      return;
    }
    String metadata = serviceRoot(context.getData()) + "$metadata";
    if (version < 3.0) {
      buffer.append("{\"d\":{\"EntitySets\":[");
    } else {
      buffer.append("{\"").append(version < 4.0 ? "odata.metadata" : "@odata.context").append("\":").append(jsonString(metadata)).append(",\"value\":[");
    }
  }
}
