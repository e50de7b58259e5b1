package GalviLin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A connection to a database reached through its SqlDialect, with the settings it was opened
 * with (names case-blind): what it allows, what procedures it has and their parameters, read
 * from the driver's DatabaseMetaData.
 */
public class DbConnection implements DataConnection, DataSettings {
	/** The operation of running procedures, as supports takes it. */
	public static final int EXECUTE = 32;

	private SqlDialect dialect;
	private Connection connection;
	private Hashtable settings = new Hashtable();
	private int timeoutMillis;
	private PreparedStatement running;

	/**
	 * Connects to the url through the dialect's driver.
	 */
	public DbConnection(SqlDialect dialect, String url, Hashtable settings) throws SQLException {
		this.dialect = dialect;
		connection = dialect.connect(url, null);
		if (connection == null) {
			throw new SqlDialectException("The driver " + dialect.getConnectionString() + " does not accept the connection string.");
		}
		for (Enumeration e = settings.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			this.settings.put(key.toLowerCase(), settings.get(key));
		}
	}

	/**
	 * An open JDBC connection (as RsbUtils.getDefaultConnection gives it) with the dialect its
	 * url names (RsbUtils.driverClassFor, else the driver DriverManager has for it).
	 */
	public DbConnection(Connection connection) throws SQLException {
		String url = connection.getMetaData().getURL();
		String driver = RsbUtils.driverClassFor(url);
		this.dialect = SqlDialect.forConnectionString(driver != null ? driver : java.sql.DriverManager.getDriver(url).getClass().getName());
		this.connection = connection;
	}

	public SqlDialect getDialect() {
		return dialect;
	}

	public Connection getJdbcConnection() {
		return connection;
	}

	public String getCatalog() {
		try {
			return connection.getCatalog();
		} catch (SQLException e) {
			throw new RenderException("DbConnection", CodedException.messageOf(e), e);
		}
	}

	/**
	 * The setting's text, or null.
	 */
	public String getProperty(String name) {
		Object value = settings.get(name.toLowerCase());
		return value == null ? null : value.toString();
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return StringUtils.toBooleanOrDefault(getProperty(name), defaultValue);
	}

	/**
	 * Whether the database allows the operation; EXECUTE when it supports stored procedures.
	 */
	public boolean supports(int operation) throws SQLException {
		return operation == EXECUTE && connection.getMetaData().supportsStoredProcedures();
	}

	/**
	 * Whether procedures may run on a connection set readonly (the AllowReadOnlyProcedures
	 * setting).
	 */
	public boolean allowsReadOnlyProcedures() {
		return getBooleanProperty("AllowReadOnlyProcedures", false);
	}

	/**
	 * The procedures of the name, one row of catalog, schema and name each; a null catalog or
	 * schema matches any. With ignoreCase the name's case does not count, else the name is a
	 * metadata pattern.
	 */
	public ResultTable getProcedures(String catalog, String schema, String name, boolean ignoreCase) throws SQLException {
		ResultSet rs = connection.getMetaData().getProcedures(catalog, schema, ignoreCase ? null : name);
		Vector<Vector> rows = new Vector<Vector>();
		try {
			while (rs.next()) {
				if (!ignoreCase || rs.getString("PROCEDURE_NAME").equalsIgnoreCase(name)) {
					Vector row = new Vector();
					row.add(rs.getString("PROCEDURE_CAT"));
					row.add(rs.getString("PROCEDURE_SCHEM"));
					row.add(rs.getString("PROCEDURE_NAME"));
					rows.add(row);
				}
			}
		} finally {
			rs.close();
		}
		return new ResultTable(rows);
	}

	/**
	 * The first procedure of the name (case ignored) and its parameters; with no such procedure
	 * the metadata names none and has no parameters.
	 */
	public ProcedureMetadata getProcedureMetadata(String catalog, String schema, String name) throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		QualifiedName found = null;
		ResultSet rs = md.getProcedures(catalog, schema, null);
		try {
			while (found == null && rs.next()) {
				if (rs.getString("PROCEDURE_NAME").equalsIgnoreCase(name)) {
					found = new QualifiedName(rs.getString("PROCEDURE_CAT"), rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"));
				}
			}
		} finally {
			rs.close();
		}
		List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
		if (found != null) {
			rs = md.getProcedureColumns(found.getCatalog(), found.getSchema(), found.getName(), null);
			try {
				while (rs.next()) {
					// a return value of type void (as some drivers report for procedures) is none
					boolean none = rs.getInt("COLUMN_TYPE") == DatabaseMetaData.procedureColumnReturn && "void".equalsIgnoreCase(rs.getString("TYPE_NAME"));
					if (rs.getString("PROCEDURE_NAME").equals(found.getName()) && !none) {
						parameters.add(new ParameterInfo(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_TYPE"), rs.getInt("DATA_TYPE")));
					}
				}
			} finally {
				rs.close();
			}
		}
		return new ProcedureMetadata(found, parameters);
	}

	/**
	 * The tables of the schema (null: any) whose names match the pattern (null: all).
	 */
	public ProcedureInfo[] getTables(String schema, String namePattern) throws SQLException {
		return listTables(schema, namePattern, "TABLE");
	}

	/**
	 * The views of the schema (null: any) whose names match the pattern (null: all).
	 */
	public ProcedureInfo[] getViews(String schema, String namePattern) throws SQLException {
		return listTables(schema, namePattern, "VIEW");
	}

	private ProcedureInfo[] listTables(String schema, String namePattern, String type) throws SQLException {
		Vector tables = new Vector();
		ResultSet rs = connection.getMetaData().getTables(null, schema, namePattern == null ? "%" : namePattern, new String[] { type });
		try {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				tables.add(new ProcedureInfo(name, null, new TableRef(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name)));
			}
		} finally {
			rs.close();
		}
		return (ProcedureInfo[]) tables.toArray(new ProcedureInfo[0]);
	}

	/**
	 * The columns of the table (catalog and schema null: any), in order, each with its catalog,
	 * schema and table, and isKey set when the dialect reads it as a primary key column.
	 */
	public List<ColumnMeta> getColumns(String catalog, String schema, String table) throws SQLException {
		TableRef ref = new TableRef(catalog, schema, table);
		List keys = java.util.Arrays.asList(dialect.getPrimaryKeyColumns(connection, ref));
		String name = dialect.isUpperCase() ? table.toUpperCase() : dialect.isLowerCase() ? table.toLowerCase() : table;
		List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
		ResultSet rs = connection.getMetaData().getColumns(catalog, schema, name, null);
		try {
			while (rs.next()) {
				ColumnMeta column = new ColumnMeta(columns.size(), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"));
				column.catalogName = rs.getString("TABLE_CAT");
				column.schemaName = rs.getString("TABLE_SCHEM");
				column.tableName = rs.getString("TABLE_NAME");
				column.isKey = keys.contains(column.getColumnName());
				columns.add(column);
			}
		} finally {
			rs.close();
		}
		return columns;
	}

	public Cursor execute(StatementText query, Params params, int queryTimeout) throws Exception {
		PreparedStatement ps = connection.prepareStatement(query.getSql());
		running = ps;
		try {
			String[] names = query.getParameterNames();
			for (int i = 0; names != null && i < names.length; i++) {
				ps.setObject(i + 1, params == null ? null : params.getValue(names[i], false));
			}
			// no timeout of its own: setTimeout's
			ps.setQueryTimeout(queryTimeout > 0 ? queryTimeout : (timeoutMillis + 999) / 1000);
			MemoryCursor rows = RequestContext.copy(this, ps.executeQuery());
			rows.init();
			return rows;
		} finally {
			running = null;
			ps.close();
		}
	}

	public void close() throws SQLException {
		connection.close();
	}

	public boolean isAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void begin() throws SQLException {
		connection.setAutoCommit(false);
	}

	/**
	 * The transaction isolation level (java.sql.Connection's codes).
	 */
	public int getState() throws SQLException {
		return connection.getTransactionIsolation();
	}

	/**
	 * The limit for statements run with no timeout of their own.
	 */
	public void setTimeout(int milliseconds) {
		timeoutMillis = milliseconds;
	}

	public void cancel() throws SQLException {
		PreparedStatement st = running;
		if (st != null) {
			st.cancel();
		}
	}

	/**
	 * The catalogs of the database (the level above the schemas of getSchemas), each by its name.
	 */
	public ColumnInfo[] getColumnInfos() throws SQLException {
		Vector<ColumnInfo> found = new Vector<ColumnInfo>();
		ResultSet rs = connection.getMetaData().getCatalogs();
		try {
			while (rs.next()) {
				ColumnInfo catalog = new ColumnInfo();
				catalog.name = rs.getString("TABLE_CAT");
				found.add(catalog);
			}
		} finally {
			rs.close();
		}
		return found.toArray(new ColumnInfo[0]);
	}

	public SchemaInfo[] getSchemas(String catalog) throws SQLException {
		Vector<SchemaInfo> found = new Vector<SchemaInfo>();
		ResultSet rs = connection.getMetaData().getSchemas(catalog, null);
		try {
			while (rs.next()) {
				found.add(new SchemaInfo(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM"), null));
			}
		} finally {
			rs.close();
		}
		return found.toArray(new SchemaInfo[0]);
	}

	/**
	 * The procedures matching the pattern; the types are not read (JDBC lists procedures of one
	 * kind).
	 */
	public ProcedureInfo[] getProcedures(String catalog, String schema, String namePattern, String[] types) throws SQLException {
		Vector<ProcedureInfo> found = new Vector<ProcedureInfo>();
		ResultSet rs = connection.getMetaData().getProcedures(catalog, schema, namePattern);
		try {
			while (rs.next()) {
				found.add(new ProcedureInfo(rs.getString("PROCEDURE_NAME")));
			}
		} finally {
			rs.close();
		}
		return found.toArray(new ProcedureInfo[0]);
	}

	public ColumnMeta[] getColumnMetas(String catalog, String schema, String tableName) throws SQLException {
		Vector<ColumnMeta> found = new Vector<ColumnMeta>();
		ResultSet rs = connection.getMetaData().getColumns(catalog, schema, tableName, null);
		try {
			while (rs.next()) {
				found.add(new ColumnMeta(found.size(), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
			}
		} finally {
			rs.close();
		}
		return found.toArray(new ColumnMeta[0]);
	}

	/**
	 * The result set the procedure's result columns describe, or none when the driver lists no
	 * result column; JDBC has no numbered procedures, so the index is not read.
	 */
	public ResultSetInfo[] getResultSetInfos(String catalog, String schema, String procedureName, int index) throws SQLException {
		Vector<ColumnMeta> columns = new Vector<ColumnMeta>();
		ResultSet rs = connection.getMetaData().getProcedureColumns(catalog, schema, procedureName, null);
		try {
			while (rs.next()) {
				if (rs.getInt("COLUMN_TYPE") == DatabaseMetaData.procedureColumnResult) {
					columns.add(new ColumnMeta(columns.size(), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("LENGTH")));
				}
			}
		} finally {
			rs.close();
		}
		return columns.isEmpty() ? new ResultSetInfo[0] : new ResultSetInfo[] { new ResultSetInfo(columns.toArray(new ColumnMeta[0])) };
	}

	/**
	 * The indexes of the table, one entry a column of each, in the driver's order (statistics
	 * rows left out).
	 */
	public IndexInfo[] getIndexes(String catalog, String schema, String tableName) throws SQLException {
		Vector<IndexInfo> found = new Vector<IndexInfo>();
		ResultSet rs = connection.getMetaData().getIndexInfo(catalog, schema, tableName, false, true);
		try {
			while (rs.next()) {
				if (rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
					found.add(new IndexInfo(rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"), !rs.getBoolean("NON_UNIQUE")));
				}
			}
		} finally {
			rs.close();
		}
		return found.toArray(new IndexInfo[0]);
	}

	/**
	 * The keys of the table, one entry a column of each: the primary key's, then the foreign
	 * keys' with the table and column each refers to.
	 */
	public KeyInfo[] getKeys(String catalog, String schema, String tableName) throws SQLException {
		Vector<KeyInfo> found = new Vector<KeyInfo>();
		DatabaseMetaData md = connection.getMetaData();
		ResultSet rs = md.getPrimaryKeys(catalog, schema, tableName);
		try {
			while (rs.next()) {
				found.add(new KeyInfo(rs.getString("PK_NAME"), rs.getString("COLUMN_NAME"), null, null));
			}
		} finally {
			rs.close();
		}
		rs = md.getImportedKeys(catalog, schema, tableName);
		try {
			while (rs.next()) {
				found.add(new KeyInfo(rs.getString("FK_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
			}
		} finally {
			rs.close();
		}
		return found.toArray(new KeyInfo[0]);
	}

	public ParameterInfo[] getParameters(String catalog, String schema, String procedureName) throws SQLException {
		return getProcedureMetadata(catalog, schema, procedureName).getParameters().toArray(new ParameterInfo[0]);
	}

	/**
	 * Nothing is held back: each statement reaches the database when it runs.
	 */
	public void flush() {
	}

	/**
	 * The constructor connects; there is nothing more to open.
	 */
	public void open() {
	}

	/**
	 * The database tells of no events that the connection acts on.
	 */
	public void onEvent(CallbackEvent event) {
	}
}
