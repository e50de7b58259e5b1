package GalviLin;

/**
 * X.509 Extension: SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. It is the sequence of CriticalExtension with the critical flag left out
 * while it is FALSE.
 */
class Extension extends CriticalExtension {
  public Extension() {
    second.present = false;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    offset = first.parse(data, offset);
    if (!first.present) {
      return offset;
    }
    offset = third.parse(data, second.parse(data, offset));
    return third.present ? finishDecode(data, offset) : offset;
  }
}
