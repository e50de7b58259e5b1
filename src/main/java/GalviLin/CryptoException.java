package GalviLin;

/**
 * A key, IV or size that a cipher does not accept.
 */
public class CryptoException extends Exception {
  public CryptoException(String message) {
    super(message);
  }
}
