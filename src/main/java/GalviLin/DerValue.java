package GalviLin;

/**
 * A primitive element whose contents decode() interprets once they are read.
 */
class DerValue extends BinaryCodecBase {
  @Override
  protected int decode(byte[] data, int offset) {
    decode();
    return super.decode(data, offset);
  }

  protected void decode() {
  }
}
