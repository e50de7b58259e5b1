package GalviLin;

import java.util.Enumeration;

/**
 * A keyword whose children run as a block when its owner (a section, if, enum, call) runs it:
 * else, first, last, finally and catch.
 */
public abstract class BlockNode implements KeywordHandler {
	protected ElementNode node;
	protected String name;

	protected BlockNode(ElementNode node, ScriptNames names) {
		this.node = node;
		this.name = names.nameFor(node);
	}

	@Override
	public void execute(RenderContext context) {
		context.setLocation(node.location);
		context.enter(this);
		try {
			for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
				KeywordHandler child = (KeywordHandler) ((ElementNode) e.nextElement()).handler;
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
	 * Writes the children's code (the body of the method its keyword or section writes); a plain
	 * visitor is told the keyword's name.
	 */
	@Override
	public void writeCode(CodeVisitor visitor) {
		if (!(visitor instanceof CodeWriter)) {
			visitor.visitName(getName());
			return;
		}
		for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
			KeywordHandler child = (KeywordHandler) ((ElementNode) e.nextElement()).handler;
			if (child != null) {
				child.writeCode(visitor);
			}
		}
	}
}
