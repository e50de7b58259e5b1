package GalviLin;

/** Unchecked codec error with a numeric code. */
public class CodecException extends RuntimeException {
  private int code;

  public CodecException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
