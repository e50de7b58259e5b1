package GalviLin;

/**
 * A node of a parsed XML document: its element name, attributes and node type.
 */
public class XmlNode implements Cloneable {
	protected String elementName;
	protected XmlAttributes attributes;
	protected int nodeType;

	public XmlNode() {
	}

	public XmlNode(String elementName, XmlAttributes attributes, int nodeType) {
		this.elementName = elementName;
		this.attributes = attributes;
		this.nodeType = nodeType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
