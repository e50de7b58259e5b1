package GalviLin;

/**
 * A connection that serves its calls through another one, the delegate: the connection of the
 * request context it was made in. Subclasses add their work around the calls they override.
 */
public abstract class BaseConnection implements Connection2 {
	protected ConnectionSettings settings;
	protected Connection2 delegate;

	public BaseConnection(ConnectionSettings settings, RequestContext context) {
		this.settings = settings;
		this.delegate = context.getConnection();
	}

	public String getCatalog() {
		return delegate.getCatalog();
	}

	public Cursor execute(StatementText query, Params params, int queryTimeout) throws Exception {
		return delegate.execute(query, params, queryTimeout);
	}
}
