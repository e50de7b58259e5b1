package GalviLin;

/**
 * Writes the items through a custom Formatter.
 */
public class FormatterRenderer implements RenderListener {
  private Formatter formatter;

  public FormatterRenderer(Formatter formatter) {
    this.formatter = formatter;
  }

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
