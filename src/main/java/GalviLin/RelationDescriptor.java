package GalviLin;

import java.util.Vector;

/**
 * One relationship of a column, as declared in its relationships attribute: the navigation name,
 * the target table and the cardinality (0 for many, so a collection of the target). The attribute
 * lists them separated by ',', each as "name:target" or "name:target:cardinality", e.g.
 * relationships="Orders:Orders:0,Region:Regions" (the cardinality defaults to 1).
 */
public class RelationDescriptor {
	public String name;
	public String target;
	public int cardinality;

	/**
	 * The relationships declared in the text, or null when there are none.
	 */
	public static Vector parse(String text) {
		Vector found = new Vector();
		String[] entries = StringUtils.split(text, true, ",");
		for (int i = 0; entries != null && i < entries.length; i++) {
			String[] parts = StringUtils.split(entries[i], true, ":");
			if (parts.length < 2 || parts[0].length() == 0 || parts[1].length() == 0) {
				continue;
			}
			RelationDescriptor rel = new RelationDescriptor();
			rel.name = parts[0];
			rel.target = parts[1];
			rel.cardinality = parts.length > 2 ? parseRelationType(parts[2]) : 1;
			found.addElement(rel);
		}
		return found.size() == 0 ? null : found;
	}

	/**
	 * The kind of a relationship:type value; 1 is one-to-one.
	 */
	public static int parseRelationType(String type) {
		return StringUtils.parseIntOr(type == null ? null : type.trim(), 0);
	}

	/**
	 * The prefix under which the values of the named relationship are kept in a row.
	 */
	public static String toPrefix(String relationName) {
		return relationName == null ? null : relationName.toLowerCase();
	}
}
