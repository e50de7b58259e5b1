package GalviLin;

/**
 * A query of a schema table (as INFORMATION_SCHEMA.TABLES) over the connectors of the server:
 * the connectors are the request's "connector.service", the connector asked for is the one the
 * query's criteria name as TABLE_SCHEMA (null: all), tracing goes to the request's
 * "log.service" when it has one.
 */
public abstract class SchemaQuery {
	protected ConnectorRegistry registry;
	protected String connectorName;
	protected LogService trace;
	protected String traceSource = "SchemaQuery";
	protected ColumnInfo[] columns;
	protected int cursorOptions = 0;

	public SchemaQuery(Request request, Parser parser, ColumnInfo[] columns) throws Exception {
		this.registry = (ConnectorRegistry) request.getService("connector.service");
		if (registry == null) {
			throw new RenderException("SchemaQuery", "The server has no connectors to list.");
		}
		this.trace = (LogService) request.getService("log.service");
		this.connectorName = parser.getCriteria("TABLE_SCHEMA");
		this.columns = columns;
	}

	/**
	 * The rows of the schema table, one per table.
	 */
	public abstract Cursor listTables() throws Exception;
}
