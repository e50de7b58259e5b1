package GalviLin;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Binds the parameters of a SOAP request: the query string and the body elements of the SOAP
 * envelope. The first element in the envelope's Body names the operation; each of its child
 * elements is a parameter named by its local name with its text as the value.
 */
public class SoapRequestHandler extends PlainRequestHandler {
  public void apply(RenderContext context, RequestSpec spec) throws OperationException {
    super.apply(context, spec);
    if (spec.getBody() == null || spec.getBody().length == 0) return;
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(spec.getBody()));
    } catch (Exception ex) {
      throw new OperationException("soap", "The SOAP request could not be read: " + CodedException.messageOf(ex));
    }
    Element operation = firstElement(firstElement(doc.getDocumentElement(), "Body"), null);
    Hashtable params = new Hashtable();
    for (Node n = operation == null ? null : operation.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        params.put(n.getLocalName(), n.getTextContent());
      }
    }
    ConnectorRuntime.bindParameters(context, params);
  }

  /**
   * The first child element of the parent with that local name (any when null), or null.
   */
  private static Element firstElement(Element parent, String localName) {
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
        return (Element)n;
      }
    }
    return null;
  }
}
