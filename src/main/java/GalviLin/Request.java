package GalviLin;

/**
 * A request that an operation serves: the operation reads its parameters and emits rows to it.
 */
public interface Request extends RowVisitor {

	/**
	 * How many values the request's input parameter has.
	 */
	int countParameter(String name);

	/**
	 * The value at the 0-based index of the input parameter's values, or null.
	 */
	String getParameterAt(String name, int index);
}
