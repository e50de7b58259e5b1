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
	 * The key of the saved feed (RenderContext.savedFeeds) the name refers to in this item.
	 */
	public String getFeedKey(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * A new item with the name and attributes of the source (deep: with those of its root too).
	 */
	public static DataNode copy(DataNode source, boolean deep) {
		DataNode copy = new DataNode(source.name);
		copy.copyFrom(source, deep);
		return copy;
	}
}
