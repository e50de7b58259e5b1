/*
 * Configures a SymmetricCipher with one legal key size of 128 bits and one block size of 64 bits,
 * and builds BlockEncryptor or BlockDecryptor transforms from the suite's mode, padding, tag size
 * and feedback size.
 */
package GalviLin;

public class CipherSuite
  extends SymmetricCipher
{
  private int tagSize = 0;
  
  public CipherSuite() {
    legalKeySizes = new SizeRange[] { new SizeRange(128, 128, 0) };
    legalBlockSizes = new SizeRange[] { new SizeRange(64, 64, 0) };
    tagSize = 64;
    blockSize = 64;
    feedbackSize = 64;
    keySize = 128;
    mode = 1;
    padding = 1;
  }
  

  @Override
  public void generateKey()
    throws CryptoException
  {
    // Sizes are kept in bits, so keySize 128 gives a 16-byte random key and blockSize 64 gives an
    // 8-byte IV.
    setKey(RandomSource.nextBytes(keySize / 8));
  }
  

  @Override
  public void generateIV()
    throws CryptoException
  {
    setIV(RandomSource.nextBytes(blockSize / 8));
  }
  

  @Override
  public CipherTransform createEncryptor(byte[] writeKey, byte[] writeNonce)
    throws CryptoException
  {
    // The key and nonce come from the arguments, not from values stored by setKey or setIV.
    return new BlockEncryptor(writeKey, writeNonce, mode, padding, tagSize, feedbackSize);
  }
  

  @Override
  public CipherTransform createDecryptor(byte[] readKey, byte[] readNonce)
    throws CryptoException
  {
    return new BlockDecryptor(readKey, readNonce, mode, padding, tagSize, feedbackSize);
  }
}
