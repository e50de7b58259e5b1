package GalviLin;

import java.util.Arrays;

/**
 * Reads DER elements one after another from a byte array.
 */
class DerReader {
  private byte[] data;
  private int tag;
  int position;

  public DerReader(byte[] data) {
    this.data = data;
  }

  /**
   * The tag of the element read last.
   */
  public int getTag() {
    return tag;
  }

  /**
   * Reads the next element and returns its contents.
   */
  public byte[] readBytes() {
    int length = readHeader();
    position += length;
    return Arrays.copyOfRange(data, position - length, position);
  }

  public void skipElement() {
    readBytes();
  }

  /**
   * Reads the header of a SEQUENCE, so that the next read returns its first field.
   */
  public void enterSequence() {
    readHeader();
    if (tag != 48) {
      throw new CodecException(446, "Error decoding: SEQUENCE expected, found tag " + tag + ".");
    }
  }

  // Reads tag and length (short form, or long form with up to 3 length bytes) and returns the length.
  private int readHeader() {
    int length = -1;
    if (position + 2 <= data.length) {
      tag = data[position++] & 255;
      length = data[position++] & 255;
      if (length > 127) {
        int count = length & 127;
        length = count == 0 || count > 3 || position + count > data.length ? -1 : 0;
        for (; length >= 0 && count > 0; count--) {
          length = length << 8 | data[position++] & 255;
        }
      }
    }
    if (length < 0 || length > data.length - position) {
      throw new CodecException(446, "Error decoding: bad length before offset " + position + ".");
    }
    return length;
  }
}
