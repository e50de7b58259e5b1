/*
 * Reads and writes a CMS SignerInfo through one codec object per field, kept in sequence order.
 * encode writes each field into a scratch writer and wraps them all in this element's tag; decode
 * parses the fields one after another, each parse returning the offset after it, and returns early
 * when a required field is missing.
 */
package GalviLin;

/**
 * CMS SignerInfo: SEQUENCE { version INTEGER, sid, digestAlgorithm, signedAttrs [0] OPTIONAL,
 * signatureAlgorithm, signature OCTET STRING, unsignedAttrs [1] OPTIONAL }. The signer
 * identifier and the attribute sets are kept as read.
 */
class SignerInfo extends BinaryCodecBase {
  IntegerCodec version = new IntegerCodec();
  BinaryCodecBase signerId = new BinaryCodecBase();
  AlgorithmInfo digestAlgorithm = new AlgorithmInfo();
  BinaryCodecBase signedAttributes = new BinaryCodecBase();
  AlgorithmInfo signatureAlgorithm = new AlgorithmInfo();
  ContentElement signature = new ContentElement();
  BinaryCodecBase unsignedAttributes = new BinaryCodecBase();

  public SignerInfo() {
    // Tags 48, 160 and 161 are the DER SEQUENCE and the constructed context tags [0] and [1].
    tag = 48;
    signerId.tag = 48;
    signedAttributes.tag = 160;
    unsignedAttributes.tag = 161;
  }

  @Override
  public void encode(DerWriter writer) throws CodedException {
    DerWriter fields = new DerWriter();
    version.encode(fields);
    signerId.encode(fields);
    digestAlgorithm.encode(fields);
    signedAttributes.encode(fields);
    signatureAlgorithm.encode(fields);
    signature.encode(fields);
    unsignedAttributes.encode(fields);
    fields.wrap(tag);
    writer.write(fields.toByteArray());
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // The end of this element's content tells whether bytes remain for the unsigned attributes.
    int end = offset + content.length;
    offset = version.parse(data, offset);
    // The signer is an IssuerAndSerialNumber SEQUENCE or a [0] SubjectKeyIdentifier.
    signerId.tag = peekTag(data, offset) == 128 ? 128 : 48;
    offset = signerId.parse(data, offset);
    offset = digestAlgorithm.parse(data, offset);
    if (!version.present || !signerId.present || !digestAlgorithm.present) {
      return offset;
    }
    offset = signatureAlgorithm.parse(data, signedAttributes.parse(data, offset));
    offset = signature.parse(data, offset);
    if (!signatureAlgorithm.present || !signature.present) {
      return offset;
    }
    // Cleared first, so a SignerInfo ending at the signature reads as having no unsigned
    // attributes.
    unsignedAttributes.present = false;
    return finishDecode(data, offset < end ? unsignedAttributes.parse(data, offset) : offset);
  }
}
