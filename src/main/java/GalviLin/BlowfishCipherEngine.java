package GalviLin;

/**
 * An implementation of the Blowfish encryption cipher.
 */
class BlowfishCipherEngine
  extends BlockCipherStream
{

  private int[] pArray;
  private int[] sBox0;
  private int[] sBox1;
  private int[] sBox2;
  private int[] sBox3;

  /**
   * Instances Blowfish cipher.
   * @param     keyData    the key to use for encryption/decryption
   * @param     inputData  the data to process
   * @param     offset     the offset in the data to begin at
   * @param     length     the length of the data to use starting from the offset
   */
  BlowfishCipherEngine(byte[] keyData, byte[] inputData, int offset, int length)
  {
    super(inputData, 8, 8, offset, length);
    pArray = new int[18];
    sBox0 = new int[256];
    sBox1 = new int[256];
    sBox2 = new int[256];
    sBox3 = new int[256];
    BlowfishCore.expandKey(keyData, pArray, sBox0, sBox1, sBox2, sBox3);
    this.needsPadding = true;
    this.ready = true;
  }

  @Override
  protected void process()
      throws Exception
  {
    // Each 8-byte block is encrypted in place using the expanded key tables.
    BlowfishCore.processBlock(this.block, pArray, sBox0, sBox1, sBox2,
             sBox3);
  }

}
