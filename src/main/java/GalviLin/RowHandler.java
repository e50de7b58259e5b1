package GalviLin;

/**
 * Takes the rows of the operation list (rsbListOperations?listsource=true) one by one.
 */
public interface RowHandler {
	/**
	 * One operation: rsb:shortname, rsb:connector and rsb:source (the names its inputs bind from).
	 */
	void collectSource(Property operation) throws RenderException;
}
