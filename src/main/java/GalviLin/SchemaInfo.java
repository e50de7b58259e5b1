package GalviLin;

/**
 * A schema of a connection: its catalog and name. Every caller passes null for the third
 * argument; it is not read.
 */
public class SchemaInfo {
	public final String catalog;
	public final String name;

	public SchemaInfo(String catalog, String name, Object unused) {
		this.catalog = catalog;
		this.name = name;
	}
}
