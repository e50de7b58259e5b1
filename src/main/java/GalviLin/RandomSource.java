package GalviLin;

import java.security.SecureRandom;

/**
 * Random bytes for keys, IVs and padding.
 */
class RandomSource {
  private static final SecureRandom RANDOM = new SecureRandom();

  static byte[] nextBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
