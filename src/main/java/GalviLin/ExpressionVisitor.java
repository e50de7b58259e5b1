package GalviLin;

/**
 * Visits the parts of a parsed query.
 */
public interface ExpressionVisitor {
	void visit(QueryClause unit) throws OperationException;

	void visit(Expression unit) throws OperationException;

	void visit(TableSource unit) throws OperationException;

	void visit(SqlQuery unit) throws OperationException;
}
