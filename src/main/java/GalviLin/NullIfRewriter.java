package GalviLin;

/**
 * Rewrites NULLIF(A, B) as a CASE function call.
 */
final class NullIfRewriter implements Rewriter {

    /** Name of the NULLIF function */
    private static final String NULLIF_FUNCTION = "NULLIF"; //$NON-NLS-1$
    
    @Override
    public Type rewrite(Expression expression) throws Exception {
        // Only the name is checked here, so the two get calls rely on matches having returned
        // true.
        FunctionNode nullif = (FunctionNode)expression;
        if (!RsbUtils.equalsIgnoreCaseNullSafe(NULLIF_FUNCTION, nullif.getName())) {
            return expression;
        }
        
        // rewrite NULLIF(A, B) as a CASE that yields NULL when A equals B, else A (also when B is NULL)
        
        ExpressionList<Type> as = new ExpressionList<>();
        
        // Order is null, then the A = B condition, then the NULL constant, then A.
        as.add(null);
        as.add(new Comparison(nullif.getArgs().get(0), ComparisonOperator.EQUAL, nullif.getArgs().get(1)));        
        as.add(new Literal(null));
        as.add(nullif.getArgs().get(0));
        
        // The alias is kept.
        return nullif.hasAlias()
            ? new FunctionNode("CASE", nullif.getAlias(), as) //$NON-NLS-1$ 
            : new FunctionNode("CASE", as); //$NON-NLS-1$
    }

    @Override
    public boolean matches(Expression expression) {
        if (!(expression instanceof FunctionNode)) {
            return false;
        }
        
        FunctionNode nullif = (FunctionNode)expression;
        // The name is matched case-insensitively and must have exactly two arguments.
        return RsbUtils.equalsIgnoreCaseNullSafe(NULLIF_FUNCTION, nullif.getName())
            && (2 == nullif.getArgs().size());
    }


}
