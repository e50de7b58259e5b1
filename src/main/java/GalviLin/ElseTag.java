package GalviLin;

/**
 * The else keyword: its children run when the condition of the keyword it belongs to (if) does not hold.
 */
public class ElseTag extends BlockNode {
	static final ScriptNames TAG_NAMES = new ScriptNames("else", "rsb:else", "api:else", "arc:else");

	public ElseTag(ElementNode node) {
		super(node, TAG_NAMES);
	}
}
