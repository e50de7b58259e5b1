package GalviLin;

/**
 * Unchecked base of the engine's errors: a code (usually the name of the keyword or component
 * that failed) and a message.
 */
public class OperationException extends RuntimeException {
  private String code;

  public OperationException(String code, String message) {
    super(message);
    this.code = code;
  }

  public OperationException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
