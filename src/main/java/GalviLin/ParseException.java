package GalviLin;

/**
 * A script that cannot be parsed or set up, with the node where it was found.
 */
public class ParseException extends RenderException {
  public ElementNode node;

  public ParseException(String code, String message, ElementNode node) {
    super(code, message);
    this.node = node;
  }
}
