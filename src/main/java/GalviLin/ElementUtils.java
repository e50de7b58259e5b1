package GalviLin;

/**
 * Checks on where an element of a script stands.
 */
public class ElementUtils {

	/**
	 * A keyword that must stand inside a section fails at the top of a file.
	 */
	public static void checkParent(OperationDef parent) {
		if (parent == null) {
			throw new ParseException("rsb:script", "The element must stand inside a script section.", null);
		}
	}
}
