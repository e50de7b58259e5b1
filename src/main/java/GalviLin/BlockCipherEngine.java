/*
 * Encrypts or decrypts one 8-byte block in place with TEA or XTEA, chosen by the flag bits:
 * toKeyWords first turns the 16-byte key into four big-endian words, and crypt reads them in every
 * round.
 */
package GalviLin;

/**
 * TEA and XTEA on one 8-byte block: 128-bit key as four big-endian words, delta 0x9E3779B9,
 * <code>rounds</code> cycles (32 is the standard).
 */
class BlockCipherEngine {
  /** Flag: run the cipher backwards. */
  static final int DECRYPT = 1;
  /** Flag: XTEA instead of TEA. */
  static final int XTEA = 2;
  private static final int DELTA = 0x9E3779B9;

  static void toKeyWords(byte[] key, int[] keyWords) {
    for (int i = 0; i < 4; i++) keyWords[i] = word(key, 4 * i);
  }

  private static int word(byte[] b, int i) {
    // The first byte needs no mask, because shifting left by 24 pushes its sign-extended bits out
    // of the int.
    return (b[i] << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
  }

  static void crypt(byte[] block, int[] k, int rounds, int flags) {
    int v0 = word(block, 0), v1 = word(block, 4);
    boolean xtea = (flags & XTEA) != 0;
    if ((flags & DECRYPT) == 0) {
      for (int i = 0, sum = 0; i < rounds; i++) {
        if (xtea) {
          // XTEA picks the key word from the low two bits of sum before the DELTA step, and from
          // bits 11 and 12 after it.
          v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
          sum += DELTA;
          v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        } else {
          sum += DELTA;
          v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
          v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
        }
      }
    } else {
      // Decryption starts sum at the value encryption ends with (DELTA times rounds, wrapping mod
      // 2^32) and undoes each round's steps in reverse order.
      for (int i = 0, sum = DELTA * rounds; i < rounds; i++) {
        if (xtea) {
          v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
          sum -= DELTA;
          v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        } else {
          v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
          v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
          sum -= DELTA;
        }
      }
    }
    for (int i = 0; i < 4; i++) {
      block[i] = (byte) (v0 >>> (24 - 8 * i));
      block[4 + i] = (byte) (v1 >>> (24 - 8 * i));
    }
  }
}
