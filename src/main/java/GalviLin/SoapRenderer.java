package GalviLin;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Writes the items as a SOAP response envelope (format soap): the body holds the element
 * rsb:NAMEResponse (NAME is the script's file name without its extension, as in its WSDL) with
 * one item element per item, written as in RSS. An error replaces the response with a SOAP
 * fault, so the envelope is written at the end.
 */
public class SoapRenderer implements RenderListener {
  private StringBuffer items = new StringBuffer();
  private OperationException error = null;

  public void begin(RenderContext context) {
  }

  public void writeItem(RenderContext context, DataSet item) {
    items.append("<item" + RsbUtils.buildNamespaceDeclarations(item, new Hashtable(), false) + ">\n");
    RssRenderer.appendElements(items, item, false);
    items.append("</item>\n");
  }

  public void writeError(RenderContext context, OperationException error) {
    this.error = error;
  }

  public void end(RenderContext context) {
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body>\n");
    if (error != null) {
      sb.append("<soap:Fault>\n<faultcode>soap:Server</faultcode>\n<faultstring>" + RsbUtils.escapeXml(CodedException.messageOf(error))
          + "</faultstring>\n<detail><rsb:ecode xmlns:rsb=\"" + ConnectorRuntime.NS_OPS + "\">" + RsbUtils.escapeXml(error.getCode())
          + "</rsb:ecode></detail>\n</soap:Fault>\n");
    } else {
      String name = WsdlWriter.operationName(RsbUtils.fileNameOf(StringUtils.valueOrDefault(context.flags.sourceFile, "")));
      sb.append("<rsb:" + name + "Response xmlns:rsb=\"" + ConnectorRuntime.NS_OPS + "\">\n" + items + "</rsb:" + name + "Response>\n");
    }
    sb.append("</soap:Body>\n</soap:Envelope>\n");
    try {
      context.getOutputStream().write(ByteUtils.toBytes(sb.toString()));
    } catch (IOException ex) {
      throw new RenderException("soap", "Unable to write the envelope to the response: " + CodedException.messageOf(ex));
    }
  }
}
