package GalviLin;

/**
 * An item of a running script: the inputs (_input), the rows of a call, the items a script
 * creates by name. Its attributes are those of a DataSet.
 */
public class DataNode extends DataSet {

	public DataNode() {
	}

	public DataNode(String name) {
		super(name);
	}

	/**
	 * An item holding a table row: each column's value under the column's name; a null value
	 * leaves the attribute out.
	 */
	public DataNode(String name, RecordData row) {
		super(name);
		for (int i = 0; i < row.columns.length; i++) {
			Object value = row.values.elementAt(i);
			setValue(row.columns[i].getColumnName(), value == null ? null : value.toString());
		}
	}

	/**
	 * The key of the saved feed (RenderContext.savedFeeds) the name refers to in this item: the
	 * value of its attribute of that name, the feed's rsbcache://local/mem/ url as _feeds holds
	 * it; null when there is none.
	 */
	public String getFeedKey(String name) {
		return getValue(name, true);
	}

	/**
	 * A new item with the name and attributes of the source (deep: with those of its root too).
	 */
	public static DataNode copy(DataSet source, boolean deep) {
		DataNode copy = new DataNode(source.name);
		copy.copyFrom(source, deep);
		return copy;
	}
}
