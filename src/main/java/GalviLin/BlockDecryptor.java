/*
 * Decrypts with XTEA by overriding the encryptor's per-mode steps. The constructor sets the
 * DECRYPT flag for modes 1, 2 and 5. doFinal hands counter mode and modes 3 and 4 to the
 * encryptor's doFinal and sends mode 5 to decryptCts; in the other modes it decrypts whole blocks
 * and then checks and strips the padding. Chaining state lives in the inherited iv array, which
 * each step leaves holding the last ciphertext block or feedback register so that the next call
 * continues the stream.
 */
package GalviLin;

import java.util.Arrays;

/**
 * The inverse of BlockEncryptor: CBC, ECB and CTS run XTEA backwards, CFB feeds back the
 * ciphertext it reads, OFB and CTR are their own inverse, and doFinal checks and strips the
 * padding (zeros padding cannot be told from data and stays).
 */
class BlockDecryptor extends BlockEncryptor {
  BlockDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits, int feedbackBits) {
    super(key, iv, mode, padding, blockBits, feedbackBits);
    if (mode == 1 || mode == 2 || mode == 5) flags |= BlockCipherEngine.DECRYPT;
  }

  @Override
  protected void encryptCbc(byte[] in, int offset, int count, byte[] out, int index) throws Exception {
    for (; count > 0; count -= blockSize, offset += blockSize, index += blockSize) {
      System.arraycopy(in, offset, block, 0, blockSize);
      processBlock();
      for (int x = 0; x < blockSize; x++) out[index + x] = (byte) (block[x] ^ iv[x]);
      // The ciphertext block just read becomes the chaining value for the next block.
      System.arraycopy(in, offset, iv, 0, blockSize);
    }
  }

  @Override
  protected void encryptCfb(byte[] in, int offset, int count, byte[] out, int index) throws Exception {
    System.arraycopy(iv, 0, block, 0, blockSize);
    while (count > 0) {
      processBlock();
      for (int x = 0; x < blockSize && count > 0; x++, count--) {
        out[index++] = (byte) (block[x] ^ in[offset]);
        // The ciphertext byte, not the plaintext, refills the feedback register, as in encryption.
        block[x] = in[offset++];
      }
    }
    System.arraycopy(block, 0, iv, 0, blockSize);
  }

  @Override
  protected void encryptCfb8(byte[] in, int offset, int count, byte[] out, int index) throws Exception {
    System.arraycopy(iv, 0, block, 0, blockSize);
    byte[] register = new byte[blockSize];
    for (; count > 0; count--) {
      // register saves the pre-encryption contents, because processBlock overwrites block.
      System.arraycopy(block, 0, register, 0, blockSize);
      processBlock();
      out[index++] = (byte) (block[0] ^ in[offset]);
      // The register shifts left one byte and the ciphertext byte just read enters at its end.
      System.arraycopy(register, 1, block, 0, blockSize - 1);
      block[blockSize - 1] = in[offset++];
    }
    System.arraycopy(block, 0, iv, 0, blockSize);
  }

  @Override
  public byte[] doFinal(byte[] in, int offset, int count) throws Exception {
    if (counterMode || cipherMode == 3 || cipherMode == 4) return super.doFinal(in, offset, count);
    if (cipherMode == 5) return decryptCts(in, offset, count);
    if (count % blockSize != 0) throw new Exception("Length is not a multiple of InputBlockSize.");
    byte[] out = new byte[count];
    transformBlocks(in, offset, count, out, 0);
    // Modes 1 and 3 carry no length byte, so pad stays 0 and nothing is stripped.
    boolean padded = paddingMode != 1 && paddingMode != 3;
    // With 8-byte blocks and a final byte of 3, for example, the last three bytes are removed if
    // the check passes.
    int pad = padded && count > 0 ? out[count - 1] & 0xFF : 0;
    boolean bad = padded && (pad == 0 || pad > blockSize);
    // Checks the pad bytes before the last one: mode 2 needs each to equal the pad length and mode
    // 4 needs zeros, while other padded modes check only the length.
    for (int i = count - pad; i < count - 1 && !bad; i++) {
      bad = paddingMode == 2 && out[i] != pad || paddingMode == 4 && out[i] != 0;
    }
    if (bad) throw new Exception("Padding is invalid and cannot be removed.");
    return Arrays.copyOf(out, count - pad);
  }

  /** CBC-CS3: the last full ciphertext block comes before the partial one. */
  private byte[] decryptCts(byte[] in, int offset, int count) throws Exception {
    byte[] out = new byte[count];
    int last = transformHeadBlocks(in, offset, count, out, 0);
    if (tailLength <= blockSize) throw new Exception("CTS require the ciphertext to be longer than one block.");
    int partial = tailLength - blockSize;
    System.arraycopy(tailBlock, 0, block, 0, blockSize);
    processBlock();
    // block is now (last plaintext, zero-filled) ^ the previous ciphertext block, whose cut-off
    // end it therefore holds.
    byte[] previous = block.clone();
    // The partial ciphertext bytes replace the front of that block, rebuilding the full ciphertext
    // block that precedes it in the chain.
    System.arraycopy(tailBlock, blockSize, previous, 0, partial);
    // XOR with the rebuilt block yields the partial last plaintext.
    for (int i = 0; i < partial; i++) out[last + blockSize + i] = (byte) (block[i] ^ previous[i]);
    // Decrypting the rebuilt block through CBC with the current iv writes the second-to-last
    // plaintext block at last.
    encryptCbc(previous, 0, blockSize, out, last);
    return out;
  }
}
