package GalviLin;

/**
 * Base of the symmetric ciphers: the legal sizes, the sizes in bits, the mode and padding numbers
 * of CipherEngineBase, and the key and IV checked against them.
 */
public abstract class SymmetricCipher {
  protected SizeRange[] legalKeySizes;
  protected SizeRange[] legalBlockSizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int mode;
  protected int padding;
  protected byte[] key;
  protected byte[] iv;

  public void setKey(byte[] key) throws CryptoException {
    for (SizeRange range : legalKeySizes) {
      if (range.contains(key.length * 8)) {
        this.key = key.clone();
        keySize = key.length * 8;
        return;
      }
    }
    throw new CryptoException("Invalid key size: " + key.length * 8 + " bits.");
  }

  public void setIV(byte[] iv) throws CryptoException {
    if (iv.length * 8 != blockSize) throw new CryptoException("The IV must be one block long.");
    this.iv = iv.clone();
  }

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIV() throws CryptoException;

  public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
