package GalviLin;

/**
 * Writes the WSDL description of an operation (format wsdl).
 */
public class WsdlWriter {
  public String write(OperationInfo info, DataNode input) {
    throw new UnsupportedOperationException("not joined yet");
  }
}
