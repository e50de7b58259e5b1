package GalviLin;

/**
 * The response of a request as its named items: "_httpheaders" holds the headers to send and
 * "_context" the response settings.
 */
public interface ResponseWrapper {
	Property getProperty(String name) throws RenderException;
}
