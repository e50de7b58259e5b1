package GalviLin;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A connection that serves its calls through another one, the delegate: the connection of the
 * request context it was made in (none without a context). Subclasses add their work around the
 * calls they override. It has settings of its own and runs the scripts of the delegate's Location
 * folder as procedures.
 */
public abstract class BaseConnection {
	protected ConnectionInfo settings;
	protected DataConnection delegate;
	protected Object context;
	private DbConnection connection;

	/**
	 * The delegate is the context's connection; with no context there is none.
	 */
	public BaseConnection(ConnectionInfo settings, RequestContext context) {
		this.settings = settings;
		this.connection = context == null ? null : context.getConnection();
		this.delegate = connection;
	}

	public String getCatalog() {
		return delegate == null ? null : delegate.getCatalog();
	}

	public Cursor execute(StatementText query, Params params, int queryTimeout) throws Exception {
		return delegate.execute(query, params, queryTimeout);
	}

	/**
	 * The page or request the connection works for now.
	 */
	public void setContext(Object context) throws Exception {
		this.context = context;
	}

	/**
	 * The scripts of the delegate's Location folder.
	 */
	public ScriptEngine getScriptProvider() {
		return new ScriptEngine(connection, null);
	}

	/**
	 * Runs the script of the Location folder with the connection's settings and then the inputs
	 * as its _input values; the items it pushes, as rows. The first three arguments and the two
	 * ints are not read: every caller passes null and 0.
	 */
	public List callScript(Object unused1, Object unused2, Object unused3, int unused4, String script,
			Hashtable inputs, int unused5, CallType callType) throws Exception {
		ScriptOperation op = getScriptProvider().load(script, 2);
		if (op == null) {
			throw ErrorFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { script });
		}
		Hashtable values = settings.getValues();
		for (Enumeration e = inputs.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			values.put(key.toLowerCase(), inputs.get(key));
		}
		ConnectorRuntime runtime = new ConnectorRuntime(null, connection.getProperty("Location"));
		FormatDispatcher dispatcher = new FormatDispatcher((RowCollector) null);
		dispatcher.setCollectRows(true);
		Request request = runtime.createRequest(dispatcher, new ByteArrayOutputStream(), null, new ExecutionOptions(), 8);
		ConnectorRuntime.bindInput(request, values);
		op.run(((ServerRequest) request).getRenderContext());
		Vector rows = new Vector();
		for (int i = 0; i < dispatcher.getRows().size(); i++) {
			Object row = dispatcher.getRows().get(i);
			rows.add(new Property(row instanceof DataWrapper ? ((DataWrapper) row).getDataSet() : (DataSet) row));
		}
		return rows;
	}
}
