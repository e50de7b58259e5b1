package GalviLin;

/**
 * A data source the server serves under a name (the schema its tables are listed in), with the
 * catalog of its tables and views.
 */
public class ConnectorInfo {
	public final String name;
	public final DbConnection catalog;

	public ConnectorInfo(String name, DbConnection catalog) {
		this.name = name;
		this.catalog = catalog;
	}
}
