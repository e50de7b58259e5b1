/*
 * A DER OCTET STRING codec, such as an extension's extnValue, differing from the base only in its
 * tag.
 */
package GalviLin;

/**
 * OCTET STRING.
 */
class ContentElement extends BinaryCodecBase {
  public ContentElement() {
    // Universal tag 4, primitive form, is what DER writes for OCTET STRING.
    tag = 4;
  }
}
