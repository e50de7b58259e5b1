package GalviLin;

import java.security.MessageDigest;

class DigestSizes {
  /**
   * The digest's output length in bits.
   */
  static int bitLength(MessageDigest digest) {
    return digest.getDigestLength() * 8;
  }
}
