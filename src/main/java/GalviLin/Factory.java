package GalviLin;

/**
 * Makes the library an import names.
 */
public interface Factory {

	/**
	 * The library at the location (url), reached with the credential (null for a folder), for the
	 * script that imports it (sourceUrl), under its name.
	 */
	LibraryRegistry resolve(String url, String credential, String sourceUrl, String name) throws Exception;
}
