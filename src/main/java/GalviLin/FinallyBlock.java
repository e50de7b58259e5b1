package GalviLin;

/**
 * The finally keyword: its children run after the section's body, whether the body failed or
 * not.
 */
public class FinallyBlock extends BlockNode {
	static final ScriptNames TAG_NAMES = new ScriptNames("finally", "rsb:finally", "api:finally", "arc:finally");

	public FinallyBlock(ElementNode node) {
		super(node, TAG_NAMES);
	}
}
