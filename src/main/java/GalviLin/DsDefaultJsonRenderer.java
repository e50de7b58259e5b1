package GalviLin;

/**
 * Writes the items as the default data-service JSON (format dsdefault_json).
 */
public class DsDefaultJsonRenderer implements RenderListener {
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
