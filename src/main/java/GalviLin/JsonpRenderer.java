package GalviLin;

/**
 * Writes the items as JSON wrapped in a callback call (format jsonp): the function is named by
 * the request's callback argument ("@callback=f"), else its callback input, else "callback".
 */
public class JsonpRenderer extends JsonRenderer {
  public void begin(RenderContext context) {
    String callback = null;
    if (RsbUtils.containsText("callback=", context.flags)) {
      String line = context.flags.log;
      int beginIndex = line.toLowerCase().indexOf("callback=") + "callback=".length();
      int endIndex = line.indexOf('\t', beginIndex);
      callback = endIndex == -1 ? line.substring(beginIndex) : line.substring(beginIndex, endIndex);
    }
    callback = StringUtils.valueOrDefault(callback, StringUtils.valueOrDefault(context.getRequestData().getValue("callback", false), "callback"));
    write(context, callback + "(");
    super.begin(context);
  }

  public void end(RenderContext context) {
    super.end(context);
    write(context, ");");
  }
}
