package GalviLin;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER bytes. wrap() turns everything written so far into the contents of one element.
 */
class DerWriter {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void write(byte[] data) {
    out.write(data, 0, data.length);
  }

  /**
   * Wraps the bytes written so far in the tag and their DER length: one byte below 128, else
   * 0x80 plus the count of the length bytes that follow.
   */
  public void wrap(int tag) {
    byte[] contents = out.toByteArray();
    int length = contents.length;
    out.reset();
    out.write(tag);
    if (length < 128) {
      out.write(length);
    } else {
      int count = (39 - Integer.numberOfLeadingZeros(length)) / 8;
      out.write(128 | count);
      for (int i = count - 1; i >= 0; i--) {
        out.write(length >>> (8 * i));
      }
    }
    write(contents);
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }

  /**
   * Writes a dotted object identifier as an element with the given tag. The first two arcs go into
   * one subidentifier X*40+Y (X at most 2, Y below 40 unless X is 2); every subidentifier is written
   * in base 128, high groups first, with bit 8 set on all but the last byte.
   */
  public void writeOid(String dotted, int tag) {
    DerWriter oid = new DerWriter();
    try {
      String[] arcs = dotted.split("\\.", -1);
      long first = Long.parseLong(arcs[0]);
      long second = Long.parseLong(arcs[1]);
      if (first < 0 || first > 2 || (first < 2 && second >= 40)) {
        throw new NumberFormatException();
      }
      for (int i = 1; i < arcs.length; i++) {
        long arc = i == 1 ? first * 40 + second : Long.parseLong(arcs[i]);
        if (arc < 0 || arc > 4294967295L) {
          throw new NumberFormatException();
        }
        for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
          oid.out.write((int) (arc >>> shift) | 128);
        }
        oid.out.write((int) arc & 127);
      }
    } catch (RuntimeException e) {
      throw new CodecException(446, "Error encoding: malformed object identifier " + dotted);
    }
    oid.wrap(tag);
    write(oid.toByteArray());
  }
}
