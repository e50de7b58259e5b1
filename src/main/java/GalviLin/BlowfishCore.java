/*
 * Builds Blowfish's starting table of 18 + 1024 words from pi when the class loads. expandKey
 * copies that table into the caller's P-array and four S-boxes, XORs the key into P, and then
 * encrypts a block that starts as zeros again and again, storing each result back into the tables
 * in order. processBlock is the encryption used there and for data.
 */
package GalviLin;

import java.math.BigInteger;

/**
 * The Blowfish key schedule and block encryption. The initial P-array and S-boxes are the
 * hexadecimal digits of the fractional part of pi, computed once with Machin's formula.
 */
class BlowfishCore {
  private static final int[] PI_WORDS = new int[18 + 4 * 256];

  static {
    // The 64 extra bits guard the kept words against the rounding of the integer divisions.
    int bits = 32 * PI_WORDS.length + 64;
    BigInteger one = BigInteger.ONE.shiftLeft(bits);
    // Machin's formula, pi = 16 arctan(1/5) - 4 arctan(1/239); the shifts multiply by 16 and by 4.
    BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
    // Each word takes the next 32 bits below the binary point, and intValue drops the integer part
    // 3 above them.
    for (int i = 0; i < PI_WORDS.length; i++) PI_WORDS[i] = pi.shiftRight(bits - 32 * (i + 1)).intValue();
  }

  /** arctan(1/x) scaled by one. */
  private static BigInteger arctanInverse(int x, BigInteger one) {
    BigInteger sum = BigInteger.ZERO, power = one.divide(BigInteger.valueOf(x)), x2 = BigInteger.valueOf((long) x * x);
    for (int k = 0; power.signum() != 0; k++) {
      BigInteger term = power.divide(BigInteger.valueOf(2 * k + 1));
      sum = k % 2 == 0 ? sum.add(term) : sum.subtract(term);
      power = power.divide(x2);
    }
    return sum;
  }

  static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    System.arraycopy(PI_WORDS, 0, p, 0, 18);
    int[][] boxes = { s0, s1, s2, s3 };
    for (int i = 0; i < 4; i++) System.arraycopy(PI_WORDS, 18 + 256 * i, boxes[i], 0, 256);
    for (int i = 0, j = 0; i < 18; i++) {
      int word = 0;
      // The key bytes wrap around, so a key shorter than 72 bytes is repeated.
      for (int b = 0; b < 4; b++, j = (j + 1) % key.length) word = (word << 8) | (key[j] & 0xFF);
      p[i] ^= word;
    }
    byte[] block = new byte[8];
    // The block is not reset, so each step encrypts the previous output with the tables as updated
    // so far.
    for (int i = 0; i < 18; i += 2) {
      processBlock(block, p, s0, s1, s2, s3);
      p[i] = readInt(block, 0);
      p[i + 1] = readInt(block, 4);
    }
    for (int[] box : boxes) {
      for (int i = 0; i < 256; i += 2) {
        processBlock(block, p, s0, s1, s2, s3);
        box[i] = readInt(block, 0);
        box[i + 1] = readInt(block, 4);
      }
    }
  }

  private static int readInt(byte[] b, int i) {
    return (b[i] << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
  }

  /** Encrypts the 8-byte block in place: 16 Feistel rounds. */
  static void processBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int left = readInt(block, 0), right = readInt(block, 4);
    for (int i = 0; i < 16; i++) {
      left ^= p[i];
      right ^= ((s0[left >>> 24] + s1[(left >>> 16) & 0xFF]) ^ s2[(left >>> 8) & 0xFF]) + s3[left & 0xFF];
      int t = left;
      left = right;
      right = t;
    }
    // Writing right first undoes the 16th round's swap, and the last two P words whiten the
    // halves.
    right ^= p[17];
    left ^= p[16];
    for (int i = 0; i < 4; i++) {
      block[i] = (byte) (right >>> (24 - 8 * i));
      block[4 + i] = (byte) (left >>> (24 - 8 * i));
    }
  }
}
