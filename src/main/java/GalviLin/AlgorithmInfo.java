package GalviLin;

/**
 * AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }, the
 * parameters NULL until set. A name's AttributeTypeAndValue (an identifier and the value of the
 * type it names) has the same shape and is read with this class too.
 */
class AlgorithmInfo extends BinaryCodecBase {
  ObjectIdentifier oid = new ObjectIdentifier();
  BinaryCodecBase parameters = new BinaryCodecBase();

  public AlgorithmInfo() {
    tag = 48;
    parameters.tag = 5;
  }

  @Override
  public void encode(DerWriter writer) throws CodedException {
    DerWriter fields = new DerWriter();
    oid.encode(fields);
    parameters.encode(fields);
    fields.wrap(tag);
    writer.write(fields.toByteArray());
  }

  @Override
  protected int decode(byte[] data, int offset) {
    int end = offset + content.length;
    offset = oid.parse(data, offset);
    if (!oid.present) {
      return offset;
    }
    parameters.present = false;
    if (offset < end) {
      // ANY: the parameters take the tag of whatever element follows.
      parameters.tag = peekTag(data, offset);
      offset = parameters.parse(data, offset);
    }
    return finishDecode(data, offset);
  }
}
