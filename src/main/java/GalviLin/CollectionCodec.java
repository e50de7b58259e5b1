package GalviLin;

import java.util.Vector;

/**
 * A SET OF or SEQUENCE OF: decoding reads elements made by createElement() until the contents end.
 */
abstract class CollectionCodec extends BinaryCodecBase {
  Vector<BinaryCodecBase> elements = new Vector<BinaryCodecBase>();

  /**
   * Writes every element and wraps them in the tag.
   */
  @Override
  public void encode(DerWriter writer) throws CodedException {
    DerWriter contents = new DerWriter();
    for (int i = 0; i < elements.size(); i++) {
      elements.get(i).encode(contents);
    }
    contents.wrap(tag);
    writer.write(contents.toByteArray());
  }

  @Override
  protected int decode(byte[] data, int offset) {
    int end = offset + content.length;
    elements.clear();
    while (offset < end) {
      BinaryCodecBase element = createElement();
      offset = element.parse(data, offset);
      if (!element.present) {
        return offset;
      }
      elements.add(element);
    }
    return finishDecode(data, offset);
  }

  protected abstract BinaryCodecBase createElement();
}
