package GalviLin;

/**
 * An item as a formatter receives it.
 */
public class Record2 {
	public DataNode item;

	public Record2(DataNode item) {
		this.item = item;
	}
}
