/*
 * Builds table-listing rows for each registered connector, or for a single named connector. The
 * base tables and then the views of every connector are turned into rows with buildTableRow, and
 * the rows are returned through a list cursor.
 */
package GalviLin;

import java.util.ArrayList;
import java.util.List;

final class TableListing extends SchemaQuery {

  public TableListing(Request request, Parser parser, ColumnInfo[] descriptor) throws Exception {
    super(request, parser, descriptor);
  }

  @Override
  public Cursor listTables() throws Exception {

    List tables = new ArrayList();

    // Iterate all resources in the provider:
    List connectors = registry.connectors;

    // Get the specified resource from the provider:
    if (connectorName != null) {
      // An unknown connector name leaves this list empty, so the cursor has no rows instead of
      // raising an error.
      connectors = new ArrayList();
      ConnectorInfo connectorInfo = registry.findConnector(connectorName);
      if (connectorInfo != null)
        connectors.add(connectorInfo);
    }

    for (ConnectorInfo info : (List<ConnectorInfo>) connectors) {

      // get all base tables on a connector:
      ProcedureInfo[] baseTables = new ProcedureInfo[] { };
      // A failing table lookup is logged only when tracing is on; the connector's views are still
      // listed.
      try{
        baseTables = info.catalog.getTables((String) null, (String) null);
      }
      catch (Exception ex) {
        if (trace != null) {
          trace.log(0, traceSource, CodedException.messageOf(ex));
        }
      }

      for (ProcedureInfo table :  baseTables) {
        tables.add(buildTableRow(info, "BASE TABLE", table));
      }

      // get all views:
      ProcedureInfo[] views = info.catalog.getViews((String) null, (String) null);

      for (ProcedureInfo view : views) {
        tables.add(buildTableRow(info, "VIEW", view));
      }

    }

    // Return the cursor over our structure:
    return new ListCursor(columns, tables, cursorOptions);
  }

  /**
   * Each row uses the connector name as its schema and the given type label; all other columns get
   * fixed placeholder values.
   */
  private Property buildTableRow(ConnectorInfo info, String tableType, ProcedureInfo table) throws RenderException {

    Property schemaRow = new Property(new DataSet());

    // CATALOG INFO, we will only support a single catalog
    schemaRow.set("TABLE_CATALOG", "def");

    // SCHEMA INFO:
    schemaRow.set("TABLE_SCHEMA", info.name);

    // TABLE INFO
    schemaRow.set("TABLE_NAME", table.getName());
    // The remaining columns are constants, not measured values, so every row reports the same
    // sizes and counts.
    schemaRow.set("TABLE_TYPE", tableType);
    schemaRow.set("ENGINE", "InnoDB");
    schemaRow.set("VERSION", "10");
    schemaRow.set("ROW_FORMAT", "Fixed");
    schemaRow.set("TABLE_ROWS", "0");
    schemaRow.set("AVG_ROW_LENGTH", "4096");
    schemaRow.set("DATA_LENGTH", "0");
    schemaRow.set("MAX_DATA_LENGTH", "16384");
    schemaRow.set("INDEX_LENGTH", "0");
    schemaRow.set("DATA_FREE", "0");
    // These columns are explicitly set to null, while the comment and option columns get empty
    // strings.
    schemaRow.set("AUTO_INCREMENT", null);
    schemaRow.set("CREATE_TIME", null);
    schemaRow.set("UPDATE_TIME", null);
    schemaRow.set("CHECK_TIME", null);
    schemaRow.set("TABLE_COLLATION", "utf8_general_ci");
    schemaRow.set("CHECKSUM", null);
    schemaRow.set("CREATE_OPTIONS", "");
    schemaRow.set("TABLE_COMMENT", "");

    return schemaRow;
  }
}
