package GalviLin;

/**
 * An error of one keyword of a script, with the node it stands on.
 */
public class TagException extends RenderException {
  public ElementNode node;

  public TagException(String code, String message, ElementNode node) {
    super(code, message);
    this.node = node;
  }
}
