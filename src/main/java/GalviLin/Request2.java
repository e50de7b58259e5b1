package GalviLin;

/**
 * A schema of a connection: its catalog and name. Every caller passes null for the third
 * argument; it is not read.
 */
public class Request2 {
	public final String catalog;
	public final String name;

	public Request2(String catalog, String name, Object unused) {
		this.catalog = catalog;
		this.name = name;
	}
}
