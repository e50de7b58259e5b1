package GalviLin;

/**
 * Resolves the names a script calls to the objects of the libraries it imported.
 */
public interface ObjectResolver {

	/**
	 * Makes the library's objects reachable: under "alias.name" for the table prefix's objects
	 * when a table prefix is given, and by their plain names.
	 */
	void addImport(String libraryName, String tablePrefix, String alias) throws RenderException;

	/**
	 * The object of that name whose kind is in the type mask, or null.
	 */
	ResolvedObject resolve(String name, int typeMask) throws RenderException;
}
