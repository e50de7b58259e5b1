package GalviLin;

/**
 * Unchecked exception with a numeric code, raised by the codecs.
 */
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
