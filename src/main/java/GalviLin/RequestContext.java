package GalviLin;

/**
 * The context a query runs in: the connection that serves it.
 */
public class RequestContext {
}
