package GalviLin;

/**
 * Writes the items as JSON wrapped in a callback call (format jsonp).
 */
public class JsonpRenderer implements RenderListener {
  public void begin(RenderContext context) {
    throw new UnsupportedOperationException("not joined yet");
  }

  public void writeItem(RenderContext context, DataSet item) {
    throw new UnsupportedOperationException("not joined yet");
  }

  public void writeError(RenderContext context, OperationException error) {
    throw new UnsupportedOperationException("not joined yet");
  }

  public void end(RenderContext context) {
    throw new UnsupportedOperationException("not joined yet");
  }
}
