package GalviLin;

/**
 * Writes the service description as Swagger 2.0 JSON (format swagger).
 */
public class SwaggerRenderer implements RenderListener {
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
