package GalviLin;

/**
 * A procedure to prepare, with the catalog and schema its name is looked up in when it names
 * none (the scope; null: the connection's). Every caller passes null for the last two
 * arguments; they are not read.
 */
public class ExecutionRequest {
	private ProcedureInfo procedure;
	private QualifiedName scope;

	public ExecutionRequest(ProcedureInfo procedure, QualifiedName scope, Object unused1, Object unused2) {
		this.procedure = procedure;
		this.scope = scope;
	}

	public ProcedureInfo getProcedure() {
		return procedure;
	}

	public QualifiedName getScope() {
		return scope;
	}
}
