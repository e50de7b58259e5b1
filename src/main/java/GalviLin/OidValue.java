package GalviLin;

/**
 * Dotted object identifiers.
 */
class OidValue {
  /**
   * Checks the dotted text (by encoding it) and returns it as an ObjectIdentifier.
   */
  static ObjectIdentifier parse(String dotted) {
    DerWriter writer = new DerWriter();
    ObjectIdentifier oid = new ObjectIdentifier();
    writer.writeOid(dotted, oid.tag);
    oid.decode(writer.toByteArray());
    return oid;
  }
}
