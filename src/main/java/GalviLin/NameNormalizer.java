package GalviLin;

/**
 * The form under which names of database objects are kept: without surrounding quotes ("",
 * [] or ``) and in lower case, so that names differing only in those match.
 */
public class NameNormalizer {

	public static String normalize(String name) {
		String n = name.trim();
		if (n.length() > 1 && "\"[`".indexOf(n.charAt(0)) != -1 && n.charAt(n.length() - 1) == (n.charAt(0) == '[' ? ']' : n.charAt(0))) {
			n = n.substring(1, n.length() - 1);
		}
		return n.toLowerCase();
	}
}
