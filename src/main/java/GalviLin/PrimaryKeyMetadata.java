package GalviLin;

import java.util.List;

/**
 * Reports a table's primary key as index rows, one row per key column, through the RowVisitor
 * passed in.
 */
public class PrimaryKeyMetadata extends BuiltinOperation {
	private RowVisitor context;
	private DbConnection connection;
	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public void execute(Request context) throws RenderException {
		this.context = context;
	    connection = (DbConnection)context.getService("connection");
	    Cursor cursor = null;

	    String catalogName = this.context.getParam("catalogName");
	    String schemaName = this.context.getParam("schemaName");
	    String tableName = this.context.getParam("tableName");
	    
	    try {
			// All columns come back and are filtered below, so a table with no key column adds no
			// rows.
			List<ColumnMeta> result= connection.getColumns( catalogName, schemaName, tableName);

			// one row per primary key column
			for(ColumnMeta column : result){
				if(column.isPrimaryKey()) {
					// Every key column gets the same IndexName, so a key on orders(id, line) gives
					// two rows, both named ORDERS_PRIMARYKEY.
					this.context.setOutput("IndexName", column.getTableName().toUpperCase()+"_PRIMARYKEY");
					this.context.setOutput("ColumnName", column.getColumnName());
					this.context.setOutput("BaseCatalogName", column.getCatalogName());
					this.context.setOutput("BaseSchemaName", column.getSchemaName());					
					this.context.setOutput("TableName", column.getTableName());
					this.context.setOutput("IsKey", "true");
					this.context.setOutput("IsUnique", "true");
					this.context.setOutput("IndexType", "3");
					this.context.pushRow();
				}
			}	      
		} catch (Exception e) {
			// Failures from the column lookup and row building are rethrown with the original as
			// cause. The connection cast above happens outside the try, so its failure is not
			// wrapped.
			throw new RenderException("Core", CodedException.messageOf(e), e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception ex) {}
			}
		}
	}
}
