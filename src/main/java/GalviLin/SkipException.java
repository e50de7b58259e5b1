package GalviLin;

/**
 * A quiet stop of the running keyword: caught by the enclosing section, never reported.
 */
public class SkipException extends RenderException {
  public ElementNode node;

  public SkipException(ElementNode node) {
    super("skip", "Skipped");
    this.node = node;
  }
}
