package GalviLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named item: attributes in the order they were first set, each with one or more string
 * values. Names are matched ignoring case ("ns:name" names an attribute in namespace ns). An item
 * may have a root item that deep lookups fall through to when it lacks an attribute.
 */
public class DataSet {
	public String name;
	private Vector names = new Vector();
	private Hashtable values = new Hashtable();
	private DataSet root;
	private Vector links = new Vector();
	private Vector ignorePrefixes;
	private String defaultPrefix;
	private Hashtable namespaces = new Hashtable();

	public DataSet() {
	}

	public DataSet(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The first value of the attribute, or null when it is absent.
	 */
	public String getValue(String attrName, boolean deep) {
		Vector v = getValues(attrName, deep);
		return v == null || v.size() == 0 ? null : (String) v.elementAt(0);
	}

	/**
	 * The values of the attribute, or null when it is absent; with deep, an attribute the item
	 * lacks is looked up in its root.
	 */
	public Vector getValues(String attrName, boolean deep) {
		attrName = prefixed(attrName);
		Vector v = (Vector) values.get(attrName.toLowerCase());
		if (v == null && deep && root != null) {
			v = root.getValues(attrName, true);
		}
		for (int i = 0; v == null && deep && i < links.size(); i++) {
			v = ((DataSet) links.elementAt(i)).getValues(attrName, true);
		}
		return v;
	}

	/**
	 * Sets the attribute to the one value; a name ending in '#' adds the value to the attribute
	 * named without it ("tag#" adds to "tag"). A null value removes the attribute.
	 */
	public void setValue(String attrName, String value) {
		if (attrName.endsWith("#")) {
			String base = attrName.substring(0, attrName.length() - 1);
			Vector v = getValues(base, false);
			if (v == null) {
				v = new Vector();
			}
			v.addElement(value);
			setValues(base, v);
			return;
		}
		Vector v = null;
		if (value != null) {
			v = new Vector();
			v.addElement(value);
		}
		setValues(attrName, v);
	}

	/**
	 * Sets the attribute's values; null removes the attribute.
	 */
	public void setValues(String attrName, Vector attrValues) {
		attrName = prefixed(attrName);
		String key = attrName.toLowerCase();
		if (ignorePrefixes != null && attrName.indexOf(':') != -1
				&& ignorePrefixes.contains(key.substring(0, key.indexOf(':')))) {
			return;
		}
		if (attrValues == null) {
			if (values.remove(key) != null) {
				for (int i = 0; i < names.size(); i++) {
					if (((String) names.elementAt(i)).equalsIgnoreCase(attrName)) {
						names.removeElementAt(i);
						break;
					}
				}
			}
			return;
		}
		if (!values.containsKey(key)) {
			names.addElement(attrName);
		}
		values.put(key, attrValues);
	}

	/**
	 * Sets every attribute of the source on this item, replacing the values of attributes both
	 * have; with deep, the attributes the source reaches through its root come too.
	 */
	public void copyFrom(DataSet source, boolean deep) {
		if (deep && source.root != null) {
			copyFrom(source.root, true);
		}
		for (int i = 0; i < source.names.size(); i++) {
			String n = (String) source.names.elementAt(i);
			setValues(n, new Vector(source.getValues(n, false)));
		}
	}

	/**
	 * Removes every attribute.
	 */
	public void clear() {
		names.removeAllElements();
		values.clear();
	}

	/**
	 * Adds an item that deep lookups fall through to after the root, in the order linked.
	 */
	public void link(DataSet item) {
		links.addElement(item);
	}

	/**
	 * Removes every attribute, the root and the linked items.
	 */
	public void reset() {
		clear();
		root = null;
		links.removeAllElements();
	}

	/**
	 * Attributes with one of these prefixes (lower case) are not set on the item.
	 */
	public void setIgnorePrefixes(Vector prefixes) {
		ignorePrefixes = new Vector();
		for (int i = 0; i < prefixes.size(); i++) {
			ignorePrefixes.addElement(((String) prefixes.elementAt(i)).trim().toLowerCase());
		}
	}

	/**
	 * The item deep lookups fall through to; null for none.
	 */
	public void setRoot(DataSet root) {
		this.root = root;
	}

	/**
	 * The names of the attributes matching the pattern ('*' and '?' wildcards, any case; null for
	 * all; "@uri": the names whose prefix the item's namespaces map to that URI), in order; with
	 * deep, the matching names the root adds come after them.
	 */
	public Vector listNames(String pattern, boolean deep) {
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.elementAt(i);
			if (pattern != null && pattern.startsWith("@")) {
				if (n.indexOf(':') > 0 && pattern.substring(1).equals(namespaces.get(n.substring(0, n.indexOf(':'))))) {
					result.addElement(n);
				}
			} else if (pattern == null || RsbUtils.matchesWildcardIgnoreCase(pattern, n)) {
				result.addElement(n);
			}
		}
		if (deep && root != null) {
			Vector more = root.listNames(pattern, true);
			for (int i = 0; i < more.size(); i++) {
				if (!values.containsKey(((String) more.elementAt(i)).toLowerCase())) {
					result.addElement(more.elementAt(i));
				}
			}
		}
		return result;
	}

	/**
	 * A new item with this one's name and the attributes whose names match the pattern ('*' and
	 * '?' wildcards, any case); with deep, the matching ones its root adds too.
	 */
	public DataNode select(String pattern, boolean deep) {
		DataNode result = new DataNode(name);
		Vector matched = listNames(pattern, deep);
		for (int i = 0; i < matched.size(); i++) {
			String n = (String) matched.elementAt(i);
			result.setValues(n, new Vector(getValues(n, deep)));
		}
		return result;
	}

	/**
	 * Removes every attribute whose name matches the pattern ('*' and '?' wildcards, any case).
	 */
	public void remove(String pattern) {
		Vector matched = listNames(pattern, false);
		for (int i = 0; i < matched.size(); i++) {
			setValues((String) matched.elementAt(i), null);
		}
	}

	/**
	 * The number of values of the attribute; 0 when it is absent.
	 */
	public int getCount(String attrName) {
		Vector v = getValues(attrName, false);
		return v == null ? 0 : v.size();
	}

	/**
	 * The value at the 1-based index among the attribute's values, or null when there is none.
	 */
	public String getValueAt(String attrName, int index) {
		Vector v = getValues(attrName, false);
		return v == null || index < 1 || index > v.size() ? null : (String) v.elementAt(index - 1);
	}

	/**
	 * The namespaces of the item: prefix to URI.
	 */
	public Hashtable getNamespaces() {
		return namespaces;
	}

	/**
	 * The declared types of the item's attributes, for typed parsing of request bodies: none,
	 * an item's values being text.
	 */
	public Object getSchema() {
		return null;
	}

	/**
	 * The prefix that the item's unprefixed attribute names are given.
	 */
	public void setDefaultPrefix(String prefix) {
		this.defaultPrefix = prefix;
	}

	/**
	 * The name with the default prefix when it has none.
	 */
	private String prefixed(String attrName) {
		return defaultPrefix == null || attrName.indexOf(':') != -1 ? attrName : defaultPrefix + ":" + attrName;
	}

	/**
	 * Lets the item take attribute names that are not valid item names (posted data). An item
	 * takes every name as given, so there is nothing to relax.
	 */
	public void setLenient(boolean lenient) {
	}
}
