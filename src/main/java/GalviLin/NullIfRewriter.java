package GalviLin;

/**
 * Rewrites NULLIF(A, B) as a CASE function call.
 */
final class NullIfRewriter implements ExpressionRewriter {

    /** Name of the NULLIF function */
    private static final String NULLIF_FUNCTION = "NULLIF"; //$NON-NLS-1$
    
    @Override
    public Type rewrite(Invocation expression) throws Exception {
        // Only the name is checked here, so the cast and the two get calls rely on canRewrite
        // having returned true.
        if (!KeyUtil.equalsIgnoreCase(NULLIF_FUNCTION, expression.getName())) {
            return expression;
        }

        FunctionCall nullif = (FunctionCall)expression;
        
        // rewrite NULLIF(A, B) as a CASE that yields A when A differs from B
        
        ExpressionList<Type> as = new ExpressionList<>();
        
        // Order is null, then the A <> B condition, then A, then the NULL constant.
        as.add(null);
        as.add(new Comparison(nullif.getArguments().get(0), Operator.NOT_EQUAL, nullif.getArguments().get(1)));        
        as.add(nullif.getArguments().get(0));
        as.add(new Constant(NullValue.instance()));
        
        // The alias is kept.
        return expression.hasAlias()
            ? new FunctionCall("CASE", nullif.getAlias(), as) //$NON-NLS-1$ 
            : new FunctionCall("CASE", as); //$NON-NLS-1$
    }

    @Override
    public boolean canRewrite(Invocation expression) {
        if (!(expression instanceof FunctionCall)) {
            return false;
        }
        
        FunctionCall nullif = (FunctionCall)expression;
        // The name is matched case-insensitively and must have exactly two arguments.
        return KeyUtil.equalsIgnoreCase(NULLIF_FUNCTION, nullif.getName())
            && (2 == nullif.getArguments().size());
    }


}
