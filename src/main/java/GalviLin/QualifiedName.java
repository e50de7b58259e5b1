package GalviLin;

/**
 * A name of a database object with its catalog and schema; a part not given is null.
 */
public class QualifiedName {
	private String catalog;
	private String schema;
	private String name;

	public QualifiedName(String name) {
		this(null, null, name);
	}

	public QualifiedName(String catalog, String schema, String name) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}
}
