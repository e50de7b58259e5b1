package GalviLin;

import java.util.List;

/**
 * A statement run against a connection (the provider) for a procedure with parameters. execute
 * checks the permissions, validates the procedure, then runs it (doExecute).
 */
public abstract class SqlStatement extends BaseStatement {
	protected DbConnection provider;
	protected ProcedureInfo procedure;
	protected PreparedCall prepared;
	protected Object binding;
	protected List<StatementParameter> parameters;
	/** Whether the provider must allow EXECUTE. */
	protected boolean checkExecute = true;
	private QualifiedName scope;
	private int offset = 0;
	private RequestContext requestContext;

	public SqlStatement() {
		super();
	}

	/**
	 * The connection, the procedure and its parameters (may be null); the scope gives the
	 * catalog and schema a procedure name without them is looked up in (null: the connection's).
	 */
	public void init(DbConnection provider, ProcedureInfo procedure, List<StatementParameter> parameters, QualifiedName scope) {
		this.provider = provider;
		this.procedure = procedure;
		this.parameters = parameters;
		this.scope = scope;
	}

	public Cursor execute() throws Exception {
		checkPermissions();
		validateProcedure();
		return doExecute();
	}

	/**
	 * Reads the statement's settings from the provider.
	 */
	public void readConfig() {
	}

	protected abstract Cursor doExecute() throws Exception;

	/**
	 * Throws when the provider may not run the statement.
	 */
	protected void checkPermissions() throws Exception {
	}

	/**
	 * Throws when the procedure cannot be run.
	 */
	protected void validateProcedure() throws Exception {
	}

	/**
	 * The rows the statement changed, or -1 when it returned rows or did not run.
	 */
	public int getRowsAffected() {
		return requestContext == null ? -1 : requestContext.getRowsAffected();
	}

	protected RequestContext getRequestContext() {
		if (requestContext == null) {
			requestContext = new RequestContext(provider);
		}
		return requestContext;
	}

	protected QualifiedName getScope() {
		return scope;
	}

	protected ExecutionOptions getExecutionOptions() {
		return null;
	}

	/**
	 * The 0-based row a page of the result starts at.
	 */
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
