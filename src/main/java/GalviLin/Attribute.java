package GalviLin;

/**
 * A name and its value.
 */
public class Attribute {
	public String name;
	public String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
