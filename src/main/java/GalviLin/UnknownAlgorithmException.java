package GalviLin;

/**
 * No algorithm is known for an identifier.
 */
class UnknownAlgorithmException extends Exception {
  UnknownAlgorithmException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
