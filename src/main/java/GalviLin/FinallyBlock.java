package GalviLin;

import java.util.Enumeration;

/**
 * The finally keyword: its children run after the section's body, whether the body failed or
 * not.
 */
public class FinallyBlock implements Executable2 {
	static final ScriptNames TAG_NAMES = new ScriptNames("finally", "rsb:finally", "api:finally", "arc:finally");
	private ElementNode node;
	private String name;

	public FinallyBlock(ElementNode node) {
		this.node = node;
		this.name = TAG_NAMES.nameFor(node);
	}

	@Override
	public void execute(RenderContext context) {
		context.setLocation(node.location);
		context.enter(this);
		try {
			for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
				((Executable2) ((ElementNode) e.nextElement()).handler).execute(context);
			}
		} catch (RenderException ex) {
			context.reportError(this, ex);
			throw ex;
		} finally {
			context.exit(this);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Writes the children's code (the body of the method the section writes); a plain visitor is
	 * told the keyword's name.
	 */
	@Override
	public void writeCode(CodeVisitor visitor) {
		if (!(visitor instanceof CodeWriter)) {
			visitor.visitName(getName());
			return;
		}
		for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
			Executable2 child = (Executable2) ((ElementNode) e.nextElement()).handler;
			if (child != null) {
				child.writeCode(visitor);
			}
		}
	}
}
