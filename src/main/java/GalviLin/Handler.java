package GalviLin;

/**
 * A step of a handler chain: it handles a filter's request into an output.
 */
public interface Handler {
	void handle(Filter filter, Output output) throws Exception;
}
