package GalviLin;

/**
 * A SQL function as the expression evaluator calls it.
 */
public interface FunctionDefinition {
	/** True for a function whose value is read from the result column of its alias. */
	boolean isColumnRef();

	/** True when the function takes a varying number of arguments. */
	boolean isVariadic();

	/** The java.sql.Types code of the result; -99 when it is the type of the arguments. */
	int getTypeCode();

	Object evaluate(EvaluationContext context, Object[] args) throws Exception;
}
