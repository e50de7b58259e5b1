package GalviLin;

/**
 * Parses a JSON or XML request body into a data set, typed by the data set's schema.
 */
public class StructuredDataParser {

	public void parse(DataSet input, String data, DataSet requestData, Object schema) throws RenderException {
		throw new UnsupportedOperationException("not joined yet");
	}
}
