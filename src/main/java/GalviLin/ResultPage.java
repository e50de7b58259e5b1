package GalviLin;

/**
 * A page of results handed between a host and the runtime (see DataWrapper).
 */
public interface ResultPage {
	/**
	 * The value of the named column, or null.
	 */
	String getString(String name);
}
