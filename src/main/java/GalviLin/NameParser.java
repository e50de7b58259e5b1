package GalviLin;

import java.util.Vector;

/**
 * Splits the names of database objects.
 */
public class NameParser {

	/**
	 * The catalog, schema and name of a name of one to three parts; the parts not given are null.
	 * More parts, or an empty one, are a RenderException.
	 */
	public static String[] split(NameReader reader) throws RenderException {
		Vector parts = new Vector();
		for (String part = reader.readPart(); part != null; part = reader.readPart()) {
			if (part.length() == 0 || parts.size() == 3) {
				throw new RenderException("NameParser", "The name is not of the form [catalog.][schema.]name.");
			}
			parts.add(part);
		}
		String[] names = new String[3];
		for (int i = 0; i < parts.size(); i++) {
			names[3 - parts.size() + i] = (String) parts.get(i);
		}
		return names;
	}
}
