package GalviLin;

/**
 * An attribute as written on an element of a script: the name without its prefix, the prefix
 * ("" when none) and the value with its entities decoded.
 */
public class ElementAttribute extends Attribute {
	private String prefix;

	public ElementAttribute(String prefix, String name, String value) {
		this.prefix = prefix == null ? "" : prefix;
		this.name = name;
		this.value = value;
	}

	public String getPrefix() {
		return prefix;
	}
}
