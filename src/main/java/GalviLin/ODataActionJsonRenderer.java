/*
 * Swaps the XML writer's item, end and error steps for JSON ones, keeping its begin, outputNames
 * and outputType. The opening is written before the first row, or at end when no row came. An
 * error document replaces the result and stops end.
 */
package GalviLin;

import java.util.Vector;

/**
 * Writes the result of an OData action as JSON (format odata_action_json): the rows as the
 * "value" list of the action's output type (4.0 "@odata.context", 3.0 "odata.metadata"), or
 * {"d":{"results":[...]}} in version 2.0.
 */
public class ODataActionJsonRenderer extends ODataActionRenderer {

  public void writeItem(RenderContext context, DataSet item) {
    start(context);
    // rows counts the rows written, so only the first object goes without a leading comma.
    buffer.append(rows++ == 0 ? "{" : ",{");
    Vector names = outputNames(item);
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.elementAt(i);
      buffer.append(i == 0 ? "" : ",").append(jsonString(name)).append(":").append(jsonString(item.getValue(name, false)));
    }
    buffer.append("}");
  }

  public void end(RenderContext context) {
    // rows is -1 after writeError, whose document already went out.
    if (rows < 0) {
      return;
    }
    start(context);
    // Closes what start opened: "]}}" ends {"d":{"results":[ and "]}" ends the value list.
    buffer.append(version < 3.0 ? "]}}" : "]}");
    flushResponse(context);
  }

  public void writeError(RenderContext context, OperationException e) {
    HttpResponse response = RequestHolder.getCurrent();
    // A status that is already an error stays; otherwise the status becomes 400.
    if (response != null && response.getResponse().getStatus() < 400) {
      response.getResponse().setStatus(400);
    }
    buffer.setLength(0);
    buffer.append("{\"error\":{\"code\":").append(jsonString(e.getCode())).append(",\"message\":").append(jsonString(CodedException.messageOf(e))).append("}}");
    flushResponse(context);
    rows = -1;
  }

  private void start(RenderContext context) {
    // Writes the opening only once, because a later call finds rows above 0 or text in the buffer.
    if (buffer.length() > 0 || rows != 0) {
      return;
    }
    String metadata = serviceRoot(context.getData()) + "$metadata#" + outputType();
    if (version < 3.0) {
      buffer.append("{\"d\":{\"results\":[");
    } else {
      buffer.append("{\"").append(version < 4.0 ? "odata.metadata" : "@odata.context").append("\":").append(jsonString(metadata)).append(",\"value\":[");
    }
  }
}
