package GalviLin;

/**
 * A connection to a data source: its transaction, its metadata and its statements.
 */
public interface DataConnection {

	/**
	 * The catalog the connection works in, or null.
	 */
	String getCatalog();

	boolean isAutoCommit() throws Exception;

	void setAutoCommit(boolean autoCommit) throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	/**
	 * Starts a transaction: statements are committed only by commit.
	 */
	void begin() throws Exception;

	/**
	 * The transaction isolation level the connection works at (java.sql.Connection's codes).
	 */
	int getState() throws Exception;

	/**
	 * The time, in milliseconds, a statement may run (0: no limit).
	 */
	void setTimeout(int milliseconds) throws Exception;

	/**
	 * Cancels the statement running.
	 */
	void cancel() throws Exception;

	ColumnInfo[] getColumnInfos() throws Exception;

	/**
	 * The schemas of the catalog (null: the connection's).
	 */
	SchemaInfo[] getSchemas(String catalog) throws Exception;

	ProcedureInfo[] getProcedures(String catalog, String schema, String namePattern, String[] types) throws Exception;

	ColumnMeta[] getColumnMetas(String catalog, String schema, String tableName) throws Exception;

	ResultSetInfo[] getResultSetInfos(String catalog, String schema, String procedureName, int index) throws Exception;

	IndexInfo[] getIndexes(String catalog, String schema, String tableName) throws Exception;

	KeyInfo[] getKeys(String catalog, String schema, String tableName) throws Exception;

	ParameterInfo[] getParameters(String catalog, String schema, String procedureName) throws Exception;

	/**
	 * Runs the query with the values of its parameters (null: none), giving up after the
	 * seconds of the timeout (0: no limit); the rows it returns.
	 */
	Cursor execute(StatementText query, Params params, int queryTimeout) throws Exception;

	/**
	 * Sends what the connection still holds back to the data source.
	 */
	void flush() throws Exception;

	void open() throws Exception;

	void close() throws Exception;

	void onEvent(CallbackEvent event) throws Exception;
}
