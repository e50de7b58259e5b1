package GalviLin;

import java.util.Enumeration;

/**
 * The else keyword: its children run when the condition of the keyword it belongs to (if) does not hold.
 */
public class ElseTag implements Executable2 {
	static final ScriptNames TAG_NAMES = new ScriptNames("else", "rsb:else", "api:else", "arc:else");
	private ElementNode node;
	private String name;

	public ElseTag(ElementNode node) {
		this.node = node;
		this.name = TAG_NAMES.nameFor(node);
	}

	@Override
	public void execute(RenderContext context) {
		context.setLocation(node.location);
		context.enter(this);
		try {
			for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
				Executable2 child = (Executable2) ((ElementNode) e.nextElement()).handler;
				if (child != null) {
					child.execute(context);
				}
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
	 * Writes the children's code (the body of the method its keyword writes); a plain visitor is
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
