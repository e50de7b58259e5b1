package GalviLin;

/**
 * Runs the whole blocks of <code>data</code> from <code>offset</code> through {@link #process()}
 * in place, one block at a time in <code>buffer</code>. With IV blocks (<code>ivs</code> &gt; 0)
 * the first block at <code>offset</code> is the IV and stays as it is; the blocks after it are
 * CBC-chained, the direction given by <code>decode</code>. Without, the blocks are ECB.
 */
abstract class BufferedCipher {
  protected byte[] data;
  protected byte[] buffer;
  protected boolean keyLoaded;
  protected boolean ready;
  private final int blockSize;
  private final int offset;
  private final boolean decode;
  private final boolean chained;

  protected BufferedCipher(byte[] data, int blockSize, int bufferSize, int decode, int offset, int ivs) {
    this.data = data;
    this.blockSize = blockSize;
    this.buffer = new byte[bufferSize];
    this.decode = decode != 0;
    this.offset = offset;
    this.chained = ivs > 0;
  }

  /** Transforms data in place and returns it. */
  byte[] run() throws Exception {
    if (!keyLoaded || !ready) throw new IllegalStateException("The cipher has no key.");
    byte[] chain = new byte[blockSize];
    int pos = offset;
    if (chained) {
      System.arraycopy(data, pos, chain, 0, blockSize);
      pos += blockSize;
    }
    for (; pos + blockSize <= data.length; pos += blockSize) {
      System.arraycopy(data, pos, buffer, 0, blockSize);
      if (!decode) xor(chain);
      process();
      if (decode) xor(chain);
      if (chained) System.arraycopy(decode ? data : buffer, decode ? pos : 0, chain, 0, blockSize);
      System.arraycopy(buffer, 0, data, pos, blockSize);
    }
    return data;
  }

  private void xor(byte[] chain) {
    for (int i = 0; i < blockSize; i++) buffer[i] ^= chain[i];
  }

  protected abstract void process() throws Exception;
}
