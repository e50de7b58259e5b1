package GalviLin;

/**
 * A node over a piece of data (such as an XML source), bound to the context it was made in, with
 * a current position among the data's entries.
 */
public class NodeBase {
	protected Object data;
	protected Object context;
	protected int position;

	public NodeBase() {
	}

	public NodeBase(Object data, Object context) {
		this.data = data;
		this.context = context;
	}

	/**
	 * Makes the entry at the index the current one.
	 */
	public void moveTo(int index) throws CodedException {
		this.position = index;
	}
}
