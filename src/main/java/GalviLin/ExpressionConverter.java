package GalviLin;

/**
 * Turns a parsed expression into an evaluable one.
 */
public interface ExpressionConverter {
	SqlExpression convert(Type expr) throws Exception;
}
