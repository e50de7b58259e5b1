/*
 * A MERGE_INSERT statement that keeps the expression list it was given and returns that same list
 * from getStatements.
 */
package GalviLin;

public class MergeInsertStatement extends BaseStatement {
		private ExpressionList<Expression> statements;
		
		public MergeInsertStatement(ExpressionList<Expression> statements) {
			super(StatementType.MERGE_INSERT);
			
			this.statements = statements;
		}

		public ExpressionList<Expression> getStatements() {
			return statements;
		}
}
