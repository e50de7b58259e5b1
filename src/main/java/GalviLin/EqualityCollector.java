/*
 * Walks a query as an ExpressionVisitor that reacts only to Expression nodes: each EQUAL
 * Comparison whose sides are both ColumnRef is recorded, with the context table's column name
 * mapped to the opposite column.
 */
package GalviLin;

import java.util.Hashtable;

/** Collects column = column comparisons, keyed by the column that belongs to the context table. */
final class EqualityCollector
  implements ExpressionVisitor {
  private Hashtable<String, ColumnRef> predicates = new Hashtable();
  private TableSource context;
  
  public EqualityCollector(TableSource ctx) {
    context = ctx;
  }
  
  public Hashtable<String, ColumnRef> getPredicates() {
    return predicates;
  }
  

  @Override
  public void visit(QueryClause unit)
    throws OperationException
  {}
  
  @Override
  public void visit(Expression unit)
    throws OperationException
  {
    if ((unit instanceof Comparison)) {
      Comparison comp = (Comparison)unit;
      if (comp.getOperator() == ComparisonOperator.EQUAL) {
        recordEquality(comp.getLeft(), comp.getRight());
      }
    }
  }
  

  @Override
  public void visit(TableSource unit)
    throws OperationException
  {}
  
  @Override
  public void visit(SqlQuery unit)
    throws OperationException
  {}
  

  private void recordEquality(Type lh, Type rh)
  {
    if (((lh instanceof ColumnRef)) && ((rh instanceof ColumnRef))) {
      ColumnRef col1 = (ColumnRef)lh;
      ColumnRef col2 = (ColumnRef)rh;
      // Table names match case-insensitively; if both sides name the context table only the left
      // is keyed, and a later equality on the same column replaces the earlier entry.
      if (RsbUtils.equalsIgnoreCaseNullSafe(col1.getTableName(), context.getName())) {
        predicates.put(col1.getColumnName(), col2);
      }
      else if (RsbUtils.equalsIgnoreCaseNullSafe(col2.getTableName(), context.getName())) {
        predicates.put(col2.getColumnName(), col1);
      }
    }
  }
}
