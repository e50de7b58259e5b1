package GalviLin;

/**
 * The first keyword: its children run once, before the first entry of the enumeration it belongs to.
 */
public class FirstBlockNode extends BlockNode {
	static final ScriptNames TAG_NAMES = new ScriptNames("first", "rsb:first", "api:first", "arc:first");

	public FirstBlockNode(ElementNode node) {
		super(node, TAG_NAMES);
	}
}
