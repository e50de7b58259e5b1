package GalviLin;

/**
 * The "continue" signal: ends the current row of a loop.
 */
public class ContextException extends RenderException {
  public ElementNode node;

  public ContextException(ElementNode node) {
    super("continue", "Continue");
    this.node = node;
  }
}
