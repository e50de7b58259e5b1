/*
 * Turns a long into the minimal two's-complement content bytes of an INTEGER (tag 2) and back, and
 * leaves the rest of the coding to the base class.
 */
package GalviLin;

import java.math.BigInteger;

/**
 * INTEGER whose value fits a long.
 */
class IntegerCodec extends BinaryCodecBase {
  long value;

  public IntegerCodec() {
    tag = 2;
  }

  @Override
  public void encode(DerWriter writer) throws CodedException {
    content = BigInteger.valueOf(value).toByteArray();
    super.encode(writer);
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // Content that is empty or longer than eight bytes cannot hold a long.
    if (content.length == 0 || content.length > 8) {
      throw new CodecException(446, "Error decoding: INTEGER of " + content.length + " bytes.");
    }
    value = new BigInteger(content).longValue();
    return super.decode(data, offset);
  }
}
