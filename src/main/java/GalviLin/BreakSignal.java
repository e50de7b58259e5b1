package GalviLin;

/**
 * The "break" signal of a loop or section.
 */
public class BreakSignal extends SkipException {
  public BreakSignal(ElementNode node) {
    super(node);
  }
}
