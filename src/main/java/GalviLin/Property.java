package GalviLin;

import java.util.Vector;

/**
 * A row of named values seen through an item: the parameters or a result row of an operation
 * call, or an item of the request such as "_httpheaders" (the response headers). Writes go to
 * the item.
 */
public class Property {
	private DataSet data;
	private Vector children = new Vector();

	public Property(DataSet data) {
		this.data = data;
	}

	/**
	 * Sets the name to the one value.
	 */
	public void set(String name, String value) {
		data.setValue(name, value);
	}

	/**
	 * Adds a value to those of the name.
	 */
	public void add(String name, String value) {
		data.setValue(name + "#", value);
	}

	/**
	 * The first value of the name, or null.
	 */
	public String get(String name) {
		return data.getValue(name, false);
	}

	/**
	 * The names of the row, in the order they were first set.
	 */
	public Vector listNames() {
		return data.listNames(null, false);
	}

	/**
	 * Adds a row under this one, as the rows of a result are under its root.
	 */
	public void addChild(Property child) {
		children.add(child);
	}

	public Property[] getChildren() {
		return (Property[]) children.toArray(new Property[0]);
	}
}
