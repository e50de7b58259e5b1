package GalviLin;

import java.util.Vector;

/**
 * An element of a parsed script: its tag as written, attributes, text, source line, file and
 * place in the tree, and the keyword handler the parser built for it. A text run is an element
 * with no attributes whose handler prints its text.
 */
public class ElementNode {
	/** The ElementAttributes in source order. */
	public Vector attributes = new Vector();
	/** The body of a keyword whose body is not parsed, or the text of a text run. */
	public String text = "";
	/** The source line the element starts on. */
	public int location;
	/** The keyword handler (an KeywordHandler, or a section part such as an ExceptionHandler). */
	public Object handler;
	public ScriptDocument document;
	private String tagName;
	private OperationDef parent;
	private Vector children = new Vector();

	public ElementNode(String tagName, OperationDef parent, ScriptDocument document, int location) {
		this.tagName = tagName;
		this.parent = parent;
		this.document = document;
		this.location = location;
	}

	/**
	 * The tag as written, e.g. "rsb:print".
	 */
	public String getTagName() {
		return tagName;
	}

	public OperationDef getParent() {
		return parent;
	}

	/**
	 * The children that run, in source order; special children taken by the handler are not in
	 * it.
	 */
	public Vector getChildren() {
		return children;
	}

	public void appendChild(ElementNode child) {
		children.addElement(child);
	}

	/**
	 * Takes a special child (catch, finally, info ...) out of the children that run; the
	 * handler keeps it.
	 */
	public void detachChild(ElementNode child) {
		children.removeElement(child);
	}

	/**
	 * The tag without its prefix: "push" for "rsb:push".
	 */
	public String getName() {
		return tagName.substring(tagName.indexOf(':') + 1);
	}

	/**
	 * The first child that runs, or null.
	 */
	public ElementNode firstChild() {
		return children.isEmpty() ? null : (ElementNode) children.firstElement();
	}

	/**
	 * The child after this one among its parent's children, or null.
	 */
	public ElementNode nextSibling() {
		if (parent == null) {
			return null;
		}
		int i = parent.getChildren().indexOf(this);
		return i == -1 || i + 1 >= parent.getChildren().size() ? null : (ElementNode) parent.getChildren().elementAt(i + 1);
	}
}
