package GalviLin;

/**
 * The "continue" signal: ends the current row of a loop.
 */
public class ContinueSignal extends RenderException {
  public ElementNode node;

  public ContinueSignal(ElementNode node) {
    super("continue", "Continue");
    this.node = node;
  }
}
