/*
 * Builds a property node from its XML attributes in one pass: every attribute is rendered as
 * name="value", joined by spaces and returned by getName, while Type and Nullable, matched
 * ignoring case, set the type and nullability.
 */
package GalviLin;

public class EdmProperty extends XmlNode {
	private String attributes = "";
	private boolean nullable = true;
	private String type = "";
	
	public EdmProperty() {		
	}
	
	public String getName() {
		return attributes;
	}
	
	public boolean isNullable() {
		return nullable;
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isEdmType() {
		return type.startsWith("Edm.");
	}
	
	public EdmProperty(String elemName, XmlAttributes attrs, int nodeType) {
		super(elemName, attrs, nodeType);
		
		int count = attrs.getLength();
		for (int nLcv = 0; nLcv < count; nLcv++) {
			String attrName = attrs.getAttrName(nLcv);
			String attrValue = attrs.getAttrValue(nLcv);
			
			attributes += (attrName + "=\"" + attrValue + "\"");
			if (nLcv < count - 1) {
				attributes += " ";
			}
			
			if (RsbUtils.equalsIgnoreCaseNullSafe(attrName, "Type")) {
				type = attrValue;
			} else if (RsbUtils.equalsIgnoreCaseNullSafe(attrName, "Nullable")) {
				// Only "true" in any case keeps it nullable; "false" or "0" clear it, and with no
				// Nullable attribute it stays true.
				nullable = RsbUtils.equalsIgnoreCaseNullSafe(attrValue, "true");
			}
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
