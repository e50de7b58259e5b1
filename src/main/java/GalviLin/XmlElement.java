package GalviLin;

import java.util.List;
import java.util.Vector;

/**
 * An element of a record read from an XML document: its text, attributes and child elements.
 */
public class XmlElement {
    private String type;
    private String text;
    private boolean appendLines;
    private Vector<XmlElement> children = new Vector<XmlElement>();
    private Vector<String> attributeNames = new Vector<String>();
    private Vector<String> attributeValues = new Vector<String>();

    /**
     * type is the element's tag as written (XML's element type, with its prefix); appendLines
     * tells getValue how to join the texts.
     */
    public XmlElement(String type, String text, boolean appendLines) {
        this.type = type;
        this.text = text;
        this.appendLines = appendLines;
    }

    /** The tag without its prefix. */
    public String getName() {
        return type.substring(type.indexOf(':') + 1);
    }

    public String getType() {
        return type;
    }

    /** The element's own text (null for an empty element given no value, see emitEmpty). */
    public List getValues() {
        Vector<String> values = new Vector<String>();
        values.add(text);
        return values;
    }

    /**
     * The element's own text followed by the values of its children, joined by a ValueBuffer;
     * null for an empty element given no value.
     */
    public String getValue() {
        if (text == null && children.isEmpty()) {
            return null;
        }
        ValueBuffer value = new ValueBuffer();
        value.setAppendLines(appendLines);
        value.add(text);
        for (XmlElement child : children) {
            value.add(child.getValue());
        }
        return value.toString();
    }

    void setText(String text) {
        this.text = text;
    }

    void addChild(XmlElement child) {
        children.add(child);
    }

    void addAttribute(String name, String value) {
        attributeNames.add(name);
        attributeValues.add(value);
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    public Vector<XmlElement> getChildElements() {
        return children;
    }

    public boolean hasAttributeList() {
        return attributeNames.size() > 0;
    }

    public List getAttributeNames() {
        return attributeNames;
    }

    public List getAttributeValues() {
        return attributeValues;
    }
}
