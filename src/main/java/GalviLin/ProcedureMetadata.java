package GalviLin;

import java.util.List;

/**
 * What the database tells of a procedure: its exact name (null when the database has no such
 * procedure) and its parameters in their order.
 */
public class ProcedureMetadata {
	private QualifiedName procedure;
	private List<ParameterInfo> parameters;

	public ProcedureMetadata(QualifiedName procedure, List<ParameterInfo> parameters) {
		this.procedure = procedure;
		this.parameters = parameters;
	}

	public QualifiedName getProcedure() {
		return procedure;
	}

	public List<ParameterInfo> getParameters() {
		return parameters;
	}

	/**
	 * The index of the parameter of that name, case ignored, or -1.
	 */
	public int indexOfParameter(String name) {
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
