/*
 * Evaluates a function call for each row: the definition is looked up once and cached, argument
 * expressions are evaluated into a reused array, and the definition is called with a row context
 * built on first use. When the definition is a column reference, the value is read from the
 * matching column of the row instead.
 */
package GalviLin;

import java.util.List;

class FunctionCallExpression extends AbstractSqlExpression {
	private final FunctionNode function;
	private final String name;
	private final List<SqlExpression> args;
	/**
	 * Overwritten on each evaluate call, so it holds only the current row's argument values.
	 */
	private final Object[] argValues;
	private TypeInfo typeInfo; // cached.
	private FunctionDefinition definition;
	private EvaluationContext rowContext; // cached.
	
	public FunctionCallExpression(FunctionNode exp, String name, List<SqlExpression> args) {
		this.function = exp;
		this.name = name;
		this.args = args;
		this.definition = null; // cached.
		this.argValues = new Object[this.args == null ? 0 : this.args.size()];
		this.rowContext = null;
	}
	
	@Override
	public Object evaluate(ExecutionContext ctx, Cursor row) throws Exception {
		FunctionDefinition definition = getFunctionDefinition(ctx);
		
		if (definition.isColumnRef()) {
			ColumnMeta columnMeta = ctx.findColumn(function);
			
			if (columnMeta == null) {
				throw new Exception("Unable to find the '" + function.getAlias() + "' column in the ResultSet.");
			}

			return row.getObject(columnMeta.getIndex());
		} 
		
		for (int i = 0; i < argValues.length; i++) {
			argValues[i] = args.get(i).evaluate(ctx, row);
		}
		
		// Built from the first call's connection and argument list, then reused for later rows.
		if (rowContext == null) {
			rowContext = new RowEvaluationContext(ctx.getConnection(), args);
		}
		
		return definition.evaluate(rowContext, argValues);
	}
	
	@Override
	public TypeInfo getTypeInfo(ExecutionContext ctx) throws Exception {
		if (typeInfo == null) {
			ConnectionSettings connection = ctx.getConnection();
			FunctionDefinition def = getFunctionDefinition(ctx);
			int fnType = def.getTypeCode();
			
			// When the type code is -99 and the function is variadic, the first argument whose
			// code is not -99 supplies the type, e.g. argument codes -99, 12 give 12.
			if (-99 == fnType) {
				if (def.isVariadic() && this.args != null) {
					for (int i = 0; i < this.args.size(); i++) {
						TypeInfo ti = this.args.get(i).getTypeInfo(ctx);
						
						if (-99 == ti.code) {
							continue;
						}
						
						typeInfo = ti;
						break;
					}
				}
			}
			
			// Otherwise TypeResolver turns the code into the three values stored with it in
			// TypeInfo.
			if (typeInfo == null) {
				int[] types = TypeResolver.resolve(connection, fnType, null, null, null, false);
				typeInfo = new TypeInfo(fnType, types[0], types[1], types[2]);
			}
		}
		
		return typeInfo;
	}
	
	@Override
	public FunctionDefinition getFunctionDefinition(ExecutionContext ctx) throws Exception {
		if (definition == null) {
			definition = ctx.findFunction(function);

			// definition stays null on failure, so each later call searches and throws again.
			if (definition == null) {
				throw new Exception("The function'" + name + "' is unsupported.");
			}
		}

		return definition;
	}

	protected int getParamCount() {
		return args != null ? args.size() : 0;
	}

	protected SqlExpression getParam(int i) {
		return args.get(i);
	}
}
