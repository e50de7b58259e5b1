package GalviLin;

/**
 * Receives the parts of a document from an XmlParser, in document order.
 */
public interface XmlParserListener {
  /**
   * An element starts; its attributes follow as onAttributeValue/onAttributeEnd calls. tagname and
   * fullname are the name as written (with its prefix); namespace is its namespace URI. empty is
   * false: the parser cannot tell an empty-element tag apart.
   */
  void startElement(String namespace, String tagname, String fullname, boolean empty);

  void endElement(String namespace, String tagname, String fullname, boolean empty);

  /** Text as it stands in a document, '&' and '<' escaped; TextUtil.unescape gives its characters. */
  void characters(String text);

  void onComment(String text);

  /** The target and data of a processing instruction, joined by a space. */
  void onProcessingInstruction(String text);

  /** A parse problem: severity 0 warning, 1 error, 2 fatal error. */
  void onError(int severity, String message);

  /** An entity declared in the DTD: its value, or its public and system ids. */
  void onEntity(String name, String[] value);

  /** An entity that was not expanded. */
  void onSkippedEntity(String name);

  /** The document type declaration starts; name is the root element's name. */
  void onStartDtd(String name);

  void onEndDtd(String name);

  /** The value of an attribute of the element just started. */
  void onAttributeValue(String name, String value);

  /** The attribute is complete; SAX gives values whole, so value is the one just reported. */
  void onAttributeEnd(String name, String value);
}
