package GalviLin;

/**
 * RelativeDistinguishedName: SET OF AttributeTypeAndValue, each read as an AlgorithmInfo (type
 * in oid, value in parameters).
 */
class RelativeDistinguishedName extends CollectionCodec {
  public RelativeDistinguishedName() {
    tag = 49;
  }

  @Override
  protected BinaryCodecBase createElement() {
    return new AlgorithmInfo();
  }
}
