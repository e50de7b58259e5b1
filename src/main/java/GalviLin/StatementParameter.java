package GalviLin;

/**
 * A value given to a statement under a name: a parameter name, an @-prefixed name or a 1-based
 * position such as "2".
 */
public class StatementParameter {
	private String name;
	private Object value;

	public StatementParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
