package GalviLin;

/**
 * An item as item and feed formatters are given it.
 */
public class Record2 {
	private DataNode item;

	public Record2(DataNode item) {
		this.item = item;
	}

	public DataNode getItem() {
		return item;
	}
}
