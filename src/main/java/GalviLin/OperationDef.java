package GalviLin;

/**
 * An element of a parsed script as a section sees it: the node every element of the tree is
 * built as, with the item scope that its section pushes while it runs.
 */
public class OperationDef extends ElementNode {
	/** Pushed on the context's scopes while the element's section runs; null for none. */
	public DataNode scope;

	public OperationDef(String tagName, OperationDef parent, ScriptDocument document, int location) {
		super(tagName, parent, document, location);
	}
}
