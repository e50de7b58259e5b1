package GalviLin;

import java.util.Enumeration;

/**
 * The catch keyword: given the failure of its section's body, it runs its children when it takes
 * that failure, and then reports it handled.
 */
public class ExceptionHandler extends BlockNode {
	static final ScriptNames TAG_NAMES = new ScriptNames("catch", "rsb:catch", "api:catch", "arc:catch");
	private OperationException exception;
	/** The codes of the failures taken: a wildcard pattern, any case ("*" by default). */
	private String code = "*";
	private boolean handled = false;

	/**
	 * Reads the code attribute; any other attribute is a ParseException.
	 */
	public ExceptionHandler(ElementNode node) {
		super(node, TAG_NAMES);
		for (Enumeration e = node.attributes.elements(); e.hasMoreElements();) {
			ElementAttribute attr = (ElementAttribute) e.nextElement();
			if (!attr.getName().equalsIgnoreCase("code")) {
				throw new ParseException(name, "Unknown attribute \"" + attr.getName() + "\".", node);
			}
			code = attr.getValue();
		}
	}

	/**
	 * The failure the next execute is about.
	 */
	public void setException(OperationException exception) {
		this.exception = exception;
	}

	@Override
	public void execute(RenderContext context) {
		handled = exception != null && RsbUtils.matchesWildcardIgnoreCase(code, exception.getCode() == null ? "" : exception.getCode());
		if (!handled) {
			return;
		}
		// The children read the failure as [_code] and [_message].
		DataNode error = new DataNode("_error");
		error.setRoot(context.getCurrentItem());
		error.setValue("_code", exception.getCode());
		error.setValue("_message", exception.getMessage());
		context.pushScope(error);
		try {
			super.execute(context);
		} finally {
			context.popScope();
		}
	}

	/**
	 * Whether the last execute took the failure.
	 */
	public boolean isHandled() {
		return handled;
	}

	/**
	 * Writes, into the processException method of its section, the test of the failure (the
	 * first catch taking it wins) and its children's code.
	 */
	@Override
	public void writeCode(CodeVisitor visitor) {
		if (!(visitor instanceof CodeWriter)) {
			visitor.visitName(getName());
			return;
		}
		CodeWriter writer = (CodeWriter) visitor;
		writer.writeLocation(node).newLine();
		String caught = writer.variable("caughtEx");
		writer.write("if (!" + caught + " && RSBCatchKeyWord.Exec(");
		writer.newInstance("RSBCatchKeyWord", name, code).write(", " + writer.variable("exr") + ", ").writeContext()
				.write(")) {").newLine().indent();
		writer.write(caught + " = true").endStatement();
		for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
			KeywordHandler child = (KeywordHandler) ((ElementNode) e.nextElement()).handler;
			if (child != null) {
				child.writeCode(writer);
			}
		}
		writer.unindent().write("}").newLine();
	}
}
