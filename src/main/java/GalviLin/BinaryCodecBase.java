package GalviLin;

/**
 * A DER element: its tag, its contents and whether it is present. parse() reads the element's
 * header and hands the contents to decode(), which subclasses override to read their fields and
 * end with finishDecode().
 */
class BinaryCodecBase {
  int tag;
  byte[] content = new byte[0];
  boolean present = true;

  /**
   * Writes the contents wrapped in the tag; an absent element writes nothing.
   */
  public void encode(DerWriter writer) throws CodedException {
    if (present) {
      DerWriter element = new DerWriter();
      element.write(content);
      element.wrap(tag);
      writer.write(element.toByteArray());
    }
  }

  /**
   * Decodes data that holds exactly this element.
   */
  public void decode(byte[] data) {
    if (parse(data, 0) != data.length || !present) {
      throw new CodecException(446, "Error decoding: one element with tag " + tag + " expected.");
    }
  }

  /**
   * Reads the element at offset if it has this element's tag, and returns the offset after it.
   * Otherwise, or when a required field inside is missing, present is false and offset is
   * returned.
   */
  int parse(byte[] data, int offset) {
    present = false;
    if (peekTag(data, offset) != tag) {
      return offset;
    }
    DerReader reader = new DerReader(data);
    reader.position = offset;
    content = reader.readBytes();
    int end = decode(data, reader.position - content.length);
    if (present && end != reader.position) {
      throw new CodecException(446, "Error decoding: the fields of tag " + tag + " do not fill its length.");
    }
    return present ? end : offset;
  }

  /**
   * Decodes the contents, which start at offset, and returns the offset reached. A plain element
   * keeps them as they are.
   */
  protected int decode(byte[] data, int offset) {
    return finishDecode(data, offset + content.length);
  }

  /**
   * Ends a successful decode at offset.
   */
  int finishDecode(byte[] data, int offset) {
    present = true;
    return offset;
  }

  /**
   * The tag at offset, or -1 past the end.
   */
  int peekTag(byte[] data, int offset) {
    return offset < data.length ? data[offset] & 255 : -1;
  }

  void setTag(int tag) {
    this.tag = tag;
  }

  void setPresent(boolean present) {
    this.present = present;
  }
}
