package GalviLin;

/**
 * The attributes of an XML element as a parser reports them, by position.
 */
public interface XmlAttributes {
	int getLength();

	String getAttrName(int index);

	String getAttrValue(int index);
}
