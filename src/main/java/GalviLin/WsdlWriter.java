package GalviLin;

import java.util.Vector;

/**
 * Writes the WSDL description of an operation (format wsdl): one document/literal operation
 * NAME (the operation's name without its file extension) whose request element holds the
 * operation's inputs and whose response element NAMEResponse holds the items, as SoapRenderer
 * writes them; the service is at the request's URL with the soap tag.
 */
public class WsdlWriter {
  /**
   * For an operation that declares no inputs, the request's inputs name its parameters.
   */
  public String write(OperationInfo info, DataNode input) {
    String name = operationName(info.getOperationName());
    String ns = ConnectorRuntime.NS_OPS;
    String url = RsbUtils.escapeXml(RsbUtils.getServerRootUrl());
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
        + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n");
    sb.append("<wsdl:documentation>" + RsbUtils.escapeXml(StringUtils.valueOrDefault(info.getDescription(), "")) + "</wsdl:documentation>\n");
    sb.append("<wsdl:types>\n<xs:schema targetNamespace=\"" + ns + "\">\n<xs:element name=\"" + name + "\"><xs:complexType><xs:sequence>\n");
    Vector inputs = info.getInputs();
    if (inputs.size() > 0) {
      for (int i = 0; i < inputs.size(); i++) {
        ColumnDefinition col = (ColumnDefinition)inputs.elementAt(i);
        sb.append("<xs:element name=\"" + RsbUtils.escapeXml(col.name) + "\" type=\"xs:string\" minOccurs=\"" + (col.required ? "1" : "0") + "\"/>\n");
      }
    } else if (input != null) {
      Vector names = input.listNames(null, false);
      for (int i = 0; i < names.size(); i++) {
        sb.append("<xs:element name=\"" + RsbUtils.escapeXml((String)names.elementAt(i)) + "\" type=\"xs:string\" minOccurs=\"0\"/>\n");
      }
    }
    sb.append("</xs:sequence></xs:complexType></xs:element>\n");
    sb.append("<xs:element name=\"" + name + "Response\"><xs:complexType><xs:sequence>\n<xs:element name=\"item\" minOccurs=\"0\" maxOccurs=\"unbounded\">"
        + "<xs:complexType><xs:sequence><xs:any processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType></xs:element>\n"
        + "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n</wsdl:types>\n");
    sb.append("<wsdl:message name=\"" + name + "Request\"><wsdl:part name=\"parameters\" element=\"tns:" + name + "\"/></wsdl:message>\n");
    sb.append("<wsdl:message name=\"" + name + "Response\"><wsdl:part name=\"parameters\" element=\"tns:" + name + "Response\"/></wsdl:message>\n");
    sb.append("<wsdl:portType name=\"" + name + "PortType\"><wsdl:operation name=\"" + name + "\"><wsdl:input message=\"tns:" + name
        + "Request\"/><wsdl:output message=\"tns:" + name + "Response\"/></wsdl:operation></wsdl:portType>\n");
    sb.append("<wsdl:binding name=\"" + name + "Binding\" type=\"tns:" + name + "PortType\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
        + "<wsdl:operation name=\"" + name + "\"><soap:operation soapAction=\"" + url + "\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input>"
        + "<wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation></wsdl:binding>\n");
    sb.append("<wsdl:service name=\"" + name + "\"><wsdl:port name=\"" + name + "Port\" binding=\"tns:" + name + "Binding\"><soap:address location=\""
        + url + "?@soap\"/></wsdl:port></wsdl:service>\n</wsdl:definitions>\n");
    return sb.toString();
  }

  /**
   * The operation's name without its file extension: "people.rsb" gives "people".
   */
  static String operationName(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot > 0 ? fileName.substring(0, dot) : fileName;
  }
}
