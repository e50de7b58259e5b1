package GalviLin;

/**
 * A table named by catalog, schema and table name; catalog and schema may be null (any).
 */
public class TableRef {

    private final String catalog;
    private final String schema;
    private final String tableName;

    public TableRef(String catalog, String schema, String tableName) {
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The catalog, schema and table name as one qualified name.
     */
    public QualifiedName getQualifiedName() {
        return new QualifiedName(catalog, schema, tableName);
    }
}
