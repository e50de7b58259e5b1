package GalviLin;

/**
 * Receives each result row of an operation the OData service runs.
 */
public interface ValueLoader {
	void resolve(ResultPage page) throws OperationException;
}
