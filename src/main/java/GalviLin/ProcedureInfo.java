package GalviLin;

/**
 * A procedure or table by its name as asked for; one that a script resource defines also has
 * that resource and the database object it refers to.
 */
public class ProcedureInfo {
	private String name;
	private String resource;
	private TableRef reference;

	public ProcedureInfo(String name) {
		this(name, null, null);
	}

	public ProcedureInfo(String name, String resource, TableRef reference) {
		this.name = name;
		this.resource = resource;
		this.reference = reference;
	}

	public String getName() {
		return name;
	}

	/**
	 * The script resource that defines it, or null.
	 */
	public String getResource() {
		return resource;
	}

	public TableRef getReference() {
		return reference;
	}
}
