package GalviLin;

import java.util.Vector;

/**
 * One relationship of a column, as declared in its relationships attribute: the navigation name,
 * the target table and the cardinality (0 for many, so a collection of the target).
 */
public class RelationDescriptor {
	public String name;
	public String target;
	public int cardinality;

	/**
	 * The relationships declared in the text, or null when there are none.
	 */
	public static Vector parse(String text) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The kind of a relationship:type value; 1 is one-to-one.
	 */
	public static int parseRelationType(String type) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The prefix under which the values of the named relationship are kept in a row.
	 */
	public static String toPrefix(String relationName) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
