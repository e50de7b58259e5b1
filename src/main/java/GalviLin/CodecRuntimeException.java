package GalviLin;

/** A CodecException passed on by ByteStoreWrapper. */
public class CodecRuntimeException extends RuntimeException {
  public CodecRuntimeException(CodecException cause) {
    super(cause.getMessage(), cause);
  }
}
