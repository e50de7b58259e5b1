package GalviLin;

/**
 * A parsed SQL statement of a kind (see StatementType).
 */
public abstract class BaseStatement {
	protected int statementType;

	public BaseStatement() {
	}

	public BaseStatement(int statementType) {
		this.statementType = statementType;
	}

	public int getStatementType() {
		return statementType;
	}
}
