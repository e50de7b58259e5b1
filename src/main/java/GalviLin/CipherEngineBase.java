package GalviLin;

/**
 * State and dispatch of the chaining modes. Mode numbers: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS,
 * 6 CTR (counterMode); padding numbers: 1 none, 2 PKCS7, 3 zeros, 4 ANSI X9.23, 5 ISO 10126.
 * OFB runs with streamFeedbackBits and CFB with feedbackBits: 8 selects the 8-bit variants.
 */
abstract class CipherEngineBase implements CipherTransform {
  protected byte[] block;
  protected byte[] iv;
  /** Block size in bytes. */
  protected int blockSize;
  /** What transformHeadBlocks leaves over: more than one and up to two blocks. */
  protected byte[] tailBlock;
  protected int tailLength;
  protected boolean counterMode;
  protected int cipherMode;
  protected int paddingMode;
  private final int streamFeedbackBits;
  private final int feedbackBits;

  /**
   * @param iv                 the IV (null: zeros)
   * @param streamFeedbackBits OFB feedback size in bits
   * @param padding            padding number
   * @param mode               mode number
   * @param blockSize          block size in bits
   * @param feedbackBits       CFB feedback size in bits
   */
  protected CipherEngineBase(byte[] iv, int streamFeedbackBits, int padding, int mode, int blockSize, int feedbackBits) {
    this.blockSize = blockSize / 8;
    this.block = new byte[this.blockSize];
    this.iv = iv == null ? new byte[this.blockSize] : iv.clone();
    this.tailBlock = new byte[2 * this.blockSize];
    this.streamFeedbackBits = streamFeedbackBits;
    this.paddingMode = padding;
    this.cipherMode = mode;
    this.counterMode = mode == 6;
    this.feedbackBits = feedbackBits;
  }

  protected abstract void encryptEcb(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptCbc(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptCfb(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptCfb8(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptOfb(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptOfb8(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  protected abstract void encryptCtr(byte[] in, int offset, int count, byte[] out, int index) throws Exception;

  /** Runs count bytes through the mode (CBC for CTS). */
  protected void transformBlocks(byte[] in, int offset, int count, byte[] out, int index) throws Exception {
    switch (cipherMode) {
      case 1:
      case 5:
        encryptCbc(in, offset, count, out, index);
        break;
      case 2:
        encryptEcb(in, offset, count, out, index);
        break;
      case 3:
        if (streamFeedbackBits == 8) encryptOfb8(in, offset, count, out, index);
        else encryptOfb(in, offset, count, out, index);
        break;
      case 4:
        if (feedbackBits == 8) encryptCfb8(in, offset, count, out, index);
        else encryptCfb(in, offset, count, out, index);
        break;
      default:
        throw new IllegalArgumentException("Unknown cipher mode " + cipherMode + ".");
    }
  }

  /**
   * Transforms all whole blocks but the last one or two into out, keeps the rest (more than one
   * block when count is) in tailBlock/tailLength, and returns the bytes written.
   */
  protected int transformHeadBlocks(byte[] in, int offset, int count, byte[] out, int index) throws Exception {
    int head = Math.max(0, (count - 1) / blockSize - 1) * blockSize;
    transformBlocks(in, offset, head, out, index);
    tailLength = count - head;
    System.arraycopy(in, offset + head, tailBlock, 0, tailLength);
    return head;
  }
}
