package GalviLin;

/**
 * Encrypts with XTEA (BlockCipherEngine, 32 cycles, 128-bit key) in the mode and padding of
 * CipherEngineBase. In counter mode processBlock XORs the whole block with the encrypted counter,
 * which starts at the IV and counts up big-endian one block at a time.
 */
class BlockEncryptor extends AbstractCipherMode {
  private final int[] keyWords = new int[4];
  /** The BlockCipherEngine flags. */
  protected int flags = BlockCipherEngine.XTEA;

  /**
   * @param blockBits    block size in bits
   * @param feedbackBits CFB/OFB feedback size in bits
   */
  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits, int feedbackBits) {
    super(iv, feedbackBits, padding, mode, blockBits, feedbackBits);
    BlockCipherEngine.toKeyWords(key, keyWords);
  }

  @Override
  protected void processBlock() throws Exception {
    if (!counterMode) {
      cryptBlock(block);
      return;
    }
    byte[] keystream = new byte[blockSize];
    for (int i = 0; i < block.length; i += blockSize) {
      System.arraycopy(iv, 0, keystream, 0, blockSize);
      cryptBlock(keystream);
      for (int j = 0; j < blockSize && i + j < block.length; j++) block[i + j] ^= keystream[j];
      for (int j = blockSize - 1; j >= 0 && ++iv[j] == 0; j--);
    }
  }

  /** Runs the block cipher on one block in place. */
  protected void cryptBlock(byte[] b) {
    BlockCipherEngine.crypt(b, keyWords, 32, flags);
  }
}
