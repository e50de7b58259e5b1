package GalviLin;

/**
 * An EXPLICIT context tag around one element; set element before encoding.
 */
class TaggedContent extends BinaryCodecBase {
  BinaryCodecBase element;

  public TaggedContent(int tag) {
    this.tag = tag;
  }

  /**
   * Parses the tagged element at offset with element reading what is inside.
   */
  int parse(byte[] data, int offset, BinaryCodecBase element) {
    this.element = element;
    return parse(data, offset);
  }

  @Override
  public void encode(DerWriter writer) throws CodedException {
    DerWriter wrapped = new DerWriter();
    element.encode(wrapped);
    wrapped.wrap(tag);
    writer.write(wrapped.toByteArray());
  }

  @Override
  protected int decode(byte[] data, int offset) {
    offset = element.parse(data, offset);
    return element.present ? finishDecode(data, offset) : offset;
  }
}
