package GalviLin;

class DigestSegment extends Asn1Element {
  DigestAlgorithm algorithm = new DigestAlgorithm();
  DigestValue value = new DigestValue();


  /**
   * DigestSegment constructor.
   */
  public DigestSegment() {
    super();
    // Tag 48 (0x30) is the DER constructed SEQUENCE.
    tag = 48; // constructed SEQUENCE
  }
  @Override
  public void writeTo(DerReader out) throws EncodingException {
    // The parts are encoded into a temporary buffer first, because the SEQUENCE length has to be
    // known before wrapping.
    DerReader temp = new DerReader();
    algorithm.writeTo(temp);
    value.writeTo(temp);
    
    temp.wrap(tag);
    out.append(temp.toByteArray());
  }
  @Override
  protected int parseFrom(byte[] buffer, int offset) {
    int off = algorithm.parse(buffer, offset);

    // Parsing stops at the first part that fails and returns the offset reached so far.
    if (!algorithm.parsed)
      return off;

    off = value.parse(buffer, off);

    if (!value.parsed)
      return off;


    return finishParse(buffer, off);
  }
}
