package GalviLin;

/**
 * Rewrites a parsed expression into another form of the same meaning.
 */
public interface Rewriter {
	/** True when the rewriter applies to the expression. */
	boolean matches(Expression expr);

	/** The rewritten expression; call only when matches is true. */
	Type rewrite(Expression expr) throws Exception;
}
