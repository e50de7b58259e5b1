package GalviLin;

/**
 * Runs <code>length</code> bytes of <code>data</code> from <code>offset</code> through
 * {@link #process()} one block at a time in <code>block</code> (ECB). A last partial block is
 * filled up with zeros when <code>needsPadding</code> is set, and refused otherwise.
 */
abstract class BlockCipherStream {
  protected byte[] block;
  protected boolean needsPadding;
  protected boolean ready;
  private final byte[] data;
  private final int blockSize;
  private final int offset;
  private final int length;

  protected BlockCipherStream(byte[] data, int blockSize, int outputBlockSize, int offset, int length) {
    this.data = data;
    this.blockSize = blockSize;
    this.block = new byte[outputBlockSize];
    this.offset = offset;
    this.length = length;
  }

  /** Returns the transformed data, a whole number of blocks. */
  byte[] run() throws Exception {
    if (!ready) throw new IllegalStateException("The cipher has no key.");
    if (length % blockSize != 0 && !needsPadding) throw new IllegalArgumentException("The data is not a whole number of blocks.");
    byte[] out = new byte[(length + blockSize - 1) / blockSize * block.length];
    for (int in = 0, pos = 0; in < length; in += blockSize, pos += block.length) {
      java.util.Arrays.fill(block, (byte) 0);
      System.arraycopy(data, offset + in, block, 0, Math.min(blockSize, length - in));
      process();
      System.arraycopy(block, 0, out, pos, block.length);
    }
    return out;
  }

  protected abstract void process() throws Exception;
}
