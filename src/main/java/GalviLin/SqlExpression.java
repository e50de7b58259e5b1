package GalviLin;

/**
 * A SQL expression that can be evaluated over a row.
 */
public interface SqlExpression {
	Object evaluate(ExecutionContext ctx, Cursor row) throws Exception;

	TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception;
}
