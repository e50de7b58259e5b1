package GalviLin;

/**
 * The kinds of statements (ExecTypeStatement sets its own kind, 22).
 */
public final class StatementType {
	public static final int MERGE_INSERT = 23;

	private StatementType() {
	}
}
