/*
 * Lists a table's primary-key columns as output rows: it reads catalog, schema and table names
 * from the request, fetches the table's columns through the "connection" service, and pushes one
 * row per key column.
 */
package GalviLin;

import java.util.List;

public class PrimaryKeyMetadata extends BuiltinOperation {
	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public void execute(Request request) throws RenderException {
	    DbConnection connection = (DbConnection)request.getService("connection");

	    String catalogName = request.getParam("catalogName");
	    String schemaName = request.getParam("schemaName");
	    String tableName = request.getParam("tableName");
	    
	    try {
			List<ColumnMeta> result= connection.getColumns( catalogName, schemaName, tableName);

			// one row per primary key column
			for(ColumnMeta column : result){
				if(column.isPrimaryKey()) {
					// All key columns of a table get the same index name, e.g. table "orders"
					// gives "ORDERS_PRIMARYKEY".
					request.setOutput("IndexName", column.getTableName().toUpperCase()+"_PRIMARYKEY");
					request.setOutput("ColumnName", column.getColumnName());
					request.setOutput("BaseCatalogName", column.getCatalogName());
					request.setOutput("BaseSchemaName", column.getSchemaName());					
					request.setOutput("TableName", column.getTableName());
					// These three values are fixed for every primary-key row.
					request.setOutput("IsKey", "true");
					request.setOutput("IsUnique", "true");
					request.setOutput("IndexType", "3");
					request.pushRow();
				}
			}	      
		} catch (Exception e) {
			// Any failure in the lookup or output is rethrown as a RenderException tagged "Core",
			// keeping the original as its cause.
			throw new RenderException("Core", CodedException.messageOf(e), e);
		}
	}
}
