package GalviLin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Finds the JDK's digest for an object identifier.
 */
class AlgorithmRegistry {
  static MessageDigest find(ObjectIdentifier oid) throws UnknownAlgorithmException {
    try {
      return MessageDigest.getInstance(oid.value);
    } catch (NoSuchAlgorithmException e) {
      throw new UnknownAlgorithmException(e);
    }
  }
}
