/*
 * Encodes and decodes a DER sequence of an algorithm element followed by a content element. Both
 * encode and decode handle the two children in that same order.
 */
package GalviLin;

class DigestSegment extends BinaryCodecBase {
  AlgorithmInfo algorithm = new AlgorithmInfo();
  ContentElement value = new ContentElement();


  /**
   * DigestSegment constructor.
   */
  public DigestSegment() {
    super();
    tag = 48; // constructed SEQUENCE
  }
  @Override
  public void encode(DerWriter out) throws CodedException {
    DerWriter temp = new DerWriter();
    algorithm.encode(temp);
    value.encode(temp);
    
    temp.wrap(tag);
    out.write(temp.toByteArray());
  }
  @Override
  protected int decode(byte[] buffer, int offset) {
    int off = algorithm.parse(buffer, offset);

    // Without the algorithm the segment is absent, so value is never parsed.
    if (!algorithm.present)
      return off;

    off = value.parse(buffer, off);

    if (!value.present)
      return off;


    return finishDecode(buffer, off);
  }
}
