package GalviLin;

import java.io.StringReader;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Push parser over the JDK's SAX: input parses a document and reports its parts to the listener.
 */
public class XmlParser extends DefaultHandler2 {
  private XmlParserListener listener;
  private boolean validate;
  private boolean checkPendingException = true;
  private String dtdName;
  private Attributes attributes;

  public XmlParser(XmlParserListener listener) {
    this.listener = listener;
  }

  /** Validate against the document's DTD; validity errors go to onError. */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /** This parser never builds a DOM (nothing reads one), so it has nothing to turn off or on. */
  public void setBuildDom(boolean buildDom) {
  }

  /**
   * Applies a "Key=value" setting. CheckPendingException=false makes a failed parse a fatal
   * onError instead of an exception out of input. Other keys (CacheContent) name things this
   * parser does not do, such as keeping the content.
   */
  public void config(String setting) {
    int eq = setting.indexOf('=');
    if (setting.substring(0, eq).equalsIgnoreCase("CheckPendingException")) {
      checkPendingException = Boolean.parseBoolean(setting.substring(eq + 1));
    }
  }

  public void input(String text) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(validate);
      SAXParser parser = factory.newSAXParser();
      parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
      parser.parse(new InputSource(new StringReader(text)), this);
    } catch (Exception e) {
      if (checkPendingException) throw new CodedException(e);
      listener.onError(2, message(e));
    }
  }

  private static String message(Exception e) {
    if (!(e instanceof SAXParseException)) return CodedException.messageOf(e);
    SAXParseException p = (SAXParseException) e;
    return "Line " + p.getLineNumber() + ", column " + p.getColumnNumber() + ": " + p.getMessage();
  }

  /** The attributes of the element being started, while the listener's startElement runs. */
  public Attributes getAttributes() {
    return attributes;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    this.attributes = attributes;
    listener.startElement(uri, qName, qName, false);
    for (int i = 0; i < attributes.getLength(); i++) {
      listener.onAttributeValue(attributes.getQName(i), attributes.getValue(i));
      listener.onAttributeEnd(attributes.getQName(i), attributes.getValue(i));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    listener.endElement(uri, qName, qName, false);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    listener.characters(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
  }

  @Override
  public void comment(char[] ch, int start, int length) {
    listener.onComment(new String(ch, start, length));
  }

  @Override
  public void processingInstruction(String target, String data) {
    listener.onProcessingInstruction(target + " " + data);
  }

  @Override
  public void skippedEntity(String name) {
    listener.onSkippedEntity(name);
  }

  @Override
  public void internalEntityDecl(String name, String value) {
    listener.onEntity(name, new String[] {value});
  }

  @Override
  public void externalEntityDecl(String name, String publicId, String systemId) {
    listener.onEntity(name, new String[] {publicId, systemId});
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) {
    dtdName = name;
    listener.onStartDtd(name);
  }

  @Override
  public void endDTD() {
    listener.onEndDtd(dtdName);
  }

  @Override
  public void warning(SAXParseException e) {
    listener.onError(0, message(e));
  }

  @Override
  public void error(SAXParseException e) {
    listener.onError(1, message(e));
  }
}
