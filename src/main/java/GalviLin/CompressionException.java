package GalviLin;

/** Error of the compression code (e.g. a window drained past what it holds), with a numeric code. */
public class CompressionException extends CodedException {
  public CompressionException(int code, String message) {
    super(code, message);
  }
}
