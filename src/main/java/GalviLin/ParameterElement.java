package GalviLin;

/**
 * A code snippet for a script language: the language key and the snippet's text, which a section
 * running that language puts before its body.
 */
public class ParameterElement {
	private String name;
	private String value;

	public ParameterElement(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
