package GalviLin;

import java.util.Vector;

/**
 * An item whose attributes another store keeps: reading an attribute asks getMessage, setting it
 * setMessage, and listing the names listLevels.
 */
public abstract class DataSetBase extends DataNode {

	/**
	 * The entries of the level (with withSubLevels, those of the levels under it too).
	 */
	public abstract DataSet getEntries(String level, boolean withSubLevels);

	/**
	 * The value of the name, or null when it has none.
	 */
	public abstract String getMessage(String level, boolean withSubLevels);

	public abstract void setMessage(String level, String message);

	/**
	 * The names the item has that match the pattern.
	 */
	public abstract Vector listLevels(String name, boolean withSubLevels);

	@Override
	public Vector getValues(String attrName, boolean deep) {
		String message = getMessage(attrName, deep);
		if (message == null) {
			return null;
		}
		Vector v = new Vector();
		v.addElement(message);
		return v;
	}

	/**
	 * Sets the name to the first value (null when there is none).
	 */
	@Override
	public void setValues(String attrName, Vector attrValues) {
		setMessage(attrName, attrValues == null || attrValues.isEmpty() ? null : (String) attrValues.elementAt(0));
	}

	@Override
	public Vector listNames(String pattern, boolean deep) {
		return listLevels(pattern, deep);
	}
}
