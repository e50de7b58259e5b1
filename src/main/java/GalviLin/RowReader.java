package GalviLin;

import java.util.List;

/**
 * Reads the rows of a result one at a time: next moves to the following row, getCurrentItem
 * gives it.
 */
public interface RowReader {

	PageItem getCurrentItem() throws RenderException;

	void close() throws Exception;

	boolean next() throws Exception;

	/**
	 * The name of the result.
	 */
	String getName() throws Exception;

	/**
	 * The columns of the rows, one Property each with its "name" and "type".
	 */
	List<Property> getColumns() throws Exception;

	/**
	 * The parameters of the query, one Property each with its "name" and "value".
	 */
	List<Property> getParameters() throws Exception;

	ResultMetadata getMetadata() throws Exception;
}
