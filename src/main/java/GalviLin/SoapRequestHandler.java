package GalviLin;

/**
 * Binds the parameters of a SOAP request: the query string and the body elements of the SOAP
 * envelope.
 */
public class SoapRequestHandler extends PlainRequestHandler {
  public void apply(RenderContext context, RequestSpec spec) throws OperationException {
    throw new UnsupportedOperationException("not joined yet");
  }
}
