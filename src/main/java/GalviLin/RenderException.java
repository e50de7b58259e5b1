package GalviLin;

/**
 * An error while a script is rendered.
 */
public class RenderException extends OperationException {
  public RenderException(String code, String message) {
    super(code, message);
  }

  public RenderException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
