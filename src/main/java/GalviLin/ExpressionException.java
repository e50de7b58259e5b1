package GalviLin;

/**
 * An expression (if's exp) that does not parse or can not be evaluated.
 */
public class ExpressionException extends RenderException {
  public ExpressionException(String message, Throwable cause) {
    super("expression", message, cause);
  }
}
