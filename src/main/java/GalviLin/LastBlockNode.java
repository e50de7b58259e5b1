package GalviLin;

/**
 * The last keyword: its children run once, after the last entry of the enumeration it belongs to, when there was one.
 */
public class LastBlockNode extends BlockNode {
	static final ScriptNames TAG_NAMES = new ScriptNames("last", "rsb:last", "api:last", "arc:last");

	public LastBlockNode(ElementNode node) {
		super(node, TAG_NAMES);
	}
}
