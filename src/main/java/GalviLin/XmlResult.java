package GalviLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Records read from an XML document, kept until they are written. The result made with the
 * constructor holds the records; each record (made by addChild) holds the tree of its elements,
 * read in document order: addValue opens an element inside the innermost open one, setValue gives
 * it its text and closes it.
 */
public class XmlResult {
    private XmlResult parent;
    private XmlElement root;
    private boolean appendLines;
    private Vector children = new Vector();
    private Vector<XmlElement> open = new Vector<XmlElement>();

    /** appendLines: the texts of an element join with CRLF (see ValueBuffer). */
    public XmlResult(boolean appendLines) {
        this.appendLines = appendLines;
    }

    public void setAppendLines(boolean appendLines) {
        this.appendLines = appendLines;
    }

    public XmlResult getParent() {
        return parent;
    }

    /**
     * Adds a record read at the path (its element's path in the document) with the element's text
     * so far, and returns it.
     */
    public XmlResult addChild(String path, String value) {
        XmlResult child = new XmlResult(appendLines);
        child.parent = this;
        child.root = new XmlElement(path.substring(path.lastIndexOf('/') + 1), value, appendLines);
        child.open.add(child.root);
        children.add(child);
        return child;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    public Vector getChildren() {
        return children;
    }

    /** Drops the records written; records read later are added again. */
    public void clear() {
        children.clear();
    }

    /** Marks the result as read to its end: no element stays open. */
    public void markDone() {
        open.clear();
    }

    /** The name of the record's element, without its prefix. */
    public String getName() {
        return root == null ? null : root.getName();
    }

    /** Opens an element at the path with its text so far. Outside a record, there is nothing to add to. */
    public void addValue(String path, String value) {
        if (open.isEmpty()) {
            return;
        }
        XmlElement e = new XmlElement(path.substring(path.lastIndexOf('/') + 1), value, appendLines);
        open.lastElement().addChild(e);
        open.add(e);
    }

    /** Gives the innermost open element (the one at path) its text, and closes it. */
    public void setValue(String path, String value) {
        if (!open.isEmpty()) {
            open.remove(open.size() - 1).setText(value);
        }
    }

    /** Adds an attribute to the innermost open element. */
    public void addAttribute(String name, String value) {
        if (!open.isEmpty()) {
            open.lastElement().addAttribute(name, value);
        }
    }

    /**
     * How each element name of the record occurs (the name's attribute in the record's shape): 0
     * once under its parent and with text only, 1 once and with child elements, 2 more than once
     * under one parent. A name found in several places takes the highest.
     */
    public Hashtable getAttributes() {
        Hashtable<String, Integer> kinds = new Hashtable<String, Integer>();
        if (root != null) {
            addKinds(root, kinds);
        }
        return kinds;
    }

    private static void addKinds(XmlElement parent, Hashtable<String, Integer> kinds) {
        Hashtable<String, Integer> seen = new Hashtable<String, Integer>();
        for (XmlElement e : parent.getChildElements()) {
            int kind = seen.containsKey(e.getName()) ? 2 : e.hasChildren() ? 1 : 0;
            seen.put(e.getName(), kind);
            if (!kinds.containsKey(e.getName()) || kinds.get(e.getName()) < kind) {
                kinds.put(e.getName(), kind);
            }
            addKinds(e, kinds);
        }
    }

    /** The record's own element: its attributes and, as children, the elements read in it. */
    public XmlElement getRootElement() {
        return root;
    }

    public int getElementCount() {
        return root == null ? 0 : root.getChildElements().size();
    }

    public XmlElement getElement(int i) {
        return root.getChildElements().get(i);
    }
}
