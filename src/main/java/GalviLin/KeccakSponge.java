package GalviLin;

/**
 * The Keccak sponge over the Keccak-f[1600] permutation. Input is absorbed a block of
 * <code>rate</code> bytes at a time as it arrives, so <code>data</code> holds fewer than
 * <code>rate</code> bytes for the subclass to pad and squeeze.
 */
abstract class KeccakSponge {
  private static final long[] ROUND_CONSTANTS = new long[24];
  private static final int[][] ROTATIONS = new int[5][5];

  static {
    // The round constants come from the LFSR x^8+x^6+x^5+x^4+1, the rotations from the (x,y) walk.
    int r = 1;
    for (int i = 0; i < 24; i++) {
      for (int j = 0; j < 7; j++) {
        if ((r & 1) != 0) ROUND_CONSTANTS[i] ^= 1L << ((1 << j) - 1);
        r = (r << 1) ^ ((r >> 7) * 0x171);
      }
    }
    for (int t = 0, x = 1, y = 0; t < 24; t++) {
      ROTATIONS[x][y] = (t + 1) * (t + 2) / 2 % 64;
      int next = (2 * x + 3 * y) % 5;
      x = y;
      y = next;
    }
  }

  /** Output length in bits. */
  protected int outputLength;
  /** Rate in bytes. */
  protected int rate;
  protected byte[] data = new byte[200];
  protected int dataLength;
  protected byte[] output;
  protected long[][] state = new long[5][5];

  protected KeccakSponge() {}

  public void update(byte[] in, int offset, int len) {
    for (int i = offset; i < offset + len; i++) {
      data[dataLength++] = in[i];
      if (dataLength == rate) {
        absorbBlock(data, rate);
        dataLength = 0;
      }
    }
  }

  /**
   * XORs the first len bytes of block into the state, lane i (little-endian) into
   * state[i % 5][i / 5], then applies the permutation.
   */
  protected void absorbBlock(byte[] block, int len) {
    for (int i = 0; i < len / 8; i++) {
      long lane = 0;
      for (int b = 7; b >= 0; b--) lane = (lane << 8) | (block[8 * i + b] & 0xFF);
      state[i % 5][i / 5] ^= lane;
    }
    long[] c = new long[5];
    long[][] b = new long[5][5];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) c[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 5; y++) b[y][(2 * x + 3 * y) % 5] = Long.rotateLeft(state[x][y] ^ d, ROTATIONS[x][y]);
      }
      for (int x = 0; x < 5; x++)
        for (int y = 0; y < 5; y++) state[x][y] = b[x][y] ^ (~b[(x + 1) % 5][y] & b[(x + 2) % 5][y]);
      state[0][0] ^= ROUND_CONSTANTS[round];
    }
  }

  protected abstract byte[] squeezeOutput();
}
