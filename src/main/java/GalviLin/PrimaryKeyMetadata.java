package GalviLin;

import java.util.List;

/**
 * Reports a table's primary key as index rows, one row per key column, through the RowVisitor
 * passed in.
 */
public class PrimaryKeyMetadata extends BuiltinOperation {
	private RowVisitor context;
	private ConnectionInfo connection;
	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public void execute(Request context) throws RenderException {
		this.context = context;
	    connection = (ConnectionInfo)context.getObject("connection");
		StatementText executionText = null;
	    Cursor cursor = null;

	    String catalogName = this.context.getString("catalogName");
	    String schemaName = this.context.getString("schemaName");
	    String tableName = this.context.getString("tableName");
	    
	    try {
			criteria clauses = new criteria();
			// All columns come back and are filtered below, so a table with no key column adds no
			// rows.
			List<ColumnMeta> result= connection.getColumns( catalogName, schemaName, tableName, clauses);

			// one row per primary key column
			for(ColumnMeta column : result){
				if(column.isPrimaryKey()) {
					// Every key column gets the same IndexName, so a key on orders(id, line) gives
					// two rows, both named ORDERS_PRIMARYKEY.
					this.context.setValue("IndexName", column.getTableName().toUpperCase()+"_PRIMARYKEY");
					this.context.setValue("ColumnName", column.getColumnName());
					this.context.setValue("BaseCatalogName", column.getCatalogName());
					this.context.setValue("BaseSchemaName", column.getSchemaName());					
					this.context.setValue("TableName", column.getTableName());
					this.context.setValue("IsKey", "true");
					this.context.setValue("IsUnique", "true");
					this.context.setValue("IndexType", "3");
					this.context.addRow();
				}
			}	      
		} catch (Exception e) {
			// Failures from the column lookup and row building are rethrown with the original as
			// cause. The connection cast above happens outside the try, so its failure is not
			// wrapped.
			throw new RenderException("Core", StringUtils.getMessage(e), e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception ex) {}
			}
			if (executionText != null) {
				try {
					executionText.close();
				} catch (Exception ex) {}
			}
		}
	}
}
