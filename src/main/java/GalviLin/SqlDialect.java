package GalviLin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * {@code Dialect}s are the responsible of encapsulating the logic that needs to
 * be applied to generate different SQL or Metadata based on what provider the
 * system is running against (Derby, MySQL, PostgreSQL, etc.).
 *
 */
public abstract class SqlDialect {

    /**
     * Column label read from each row of DatabaseMetaData.getPrimaryKeys in getPrimaryKeyColumns.
     */
    public static final String COLUMN_NAME_LABEL = "COLUMN_NAME";

    /**
     * Maps upper-cased driver class names to their {@code Dialect}s.
     */
    private static final Hashtable<String, SqlDialect> driversByName = new Hashtable<String, SqlDialect>();

    final static DerbyDialect DERBY_DIALECT = new DerbyDialect();
    final static CloudSqlDialect CLOUD_SQL_DIALECT = new CloudSqlDialect();
    final static SqlServerDialect SQL_SERVER_DIALECT = new SqlServerDialect();
    final static SqliteDialect SQLITE_DIALECT = new SqliteDialect();
    final static MySQLDialect MYSQL_DIALECT = new MySQLDialect();
    final static CDataMySqlDialect MYSQL_CDATA_DIALECT = new CDataMySqlDialect();
    final static OracleDialect ORACLE_DIALECT = new OracleDialect();
    final static OracleDialect ORACLE_THIN_DIALECT = new OracleDialect("oracle.jdbc.OracleDriver");
    final static OracleDriverDialect ORACLE_DRIVER_DIALECT = new OracleDriverDialect();
    final static SunOdbcDialect ODBC_DIALECT = new SunOdbcDialect();
    final static PostgreSqlDialect POSTGRES_DIALECT = new PostgreSqlDialect();
    final static Db2Dialect DB2_DIALECT = new Db2Dialect();
    final static MariaDbDialect MARIADB_DIALECT = new MariaDbDialect();
    private DialectOptions metadata;
    private boolean enabled = false;
    private String[] driverArgs = new String[0];
    private String connectionString;

    static {
        driversByName.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), DERBY_DIALECT);
        driversByName.put("org.apache.derby.jdbc.ClientDriver".toUpperCase(), DERBY_DIALECT);
        driversByName.put("com.google.cloud.sql.Driver".toUpperCase(), CLOUD_SQL_DIALECT);
        driversByName.put("com.amazon.redshift.jdbc.Driver".toUpperCase(), new RedshiftDialect());
        driversByName.put("net.sourceforge.jtds.jdbc.Driver".toUpperCase(), new JtdsDialect());
        driversByName.put("redshift".toUpperCase(), new RedshiftDialect());
        driversByName.put("cdata.jdbc.redshift.RedshiftDriver".toUpperCase(), new CDataRedshiftDialect());
        driversByName.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), SQL_SERVER_DIALECT);
        driversByName.put("org.sqlite.JDBC".toUpperCase(), SQLITE_DIALECT);
        driversByName.put("com.mysql.jdbc.Driver".toUpperCase(), MYSQL_DIALECT);
        driversByName.put("cdata.jdbc.mysql.MySQLDriver".toUpperCase(), MYSQL_CDATA_DIALECT);
        driversByName.put("oracle.jdbc.OracleDriver".toUpperCase(), ORACLE_DIALECT);
        driversByName.put("oracle.jdbc.OracleDriver".toUpperCase(), ORACLE_THIN_DIALECT);
        driversByName.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), ORACLE_DRIVER_DIALECT);
        driversByName.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), ODBC_DIALECT);
        driversByName.put("org.postgresql.Driver".toUpperCase(), POSTGRES_DIALECT);
        driversByName.put("com.ibm.db2.jcc.DB2Driver".toUpperCase(), DB2_DIALECT);
        driversByName.put("org.mariadb.jdbc.Driver".toUpperCase(), MARIADB_DIALECT);
        driversByName.put("cdata.jdbc.postgresql.PostgreSQLDriver".toUpperCase(), new CDataPostgreSqlDialect());
    }

    
    /**
     * Opens a connection through the driver class named by getConnectionString(), not by
     * connString. connString is only handed to Driver.connect, together with empty Properties, so
     * every setting must be inside it.
     */
    public Connection connect(String connString, ClassLoader loader)
            throws SQLException {
        // Null or empty connection strings are rejected before any class loading.
        if (connString == null || connString.length() <= 0) {
            throw new SqlDialectException(
                    ExceptionFactory.formatMessage("[{0}]: The connection string cannot be empty",
                            new Object[]{getConnectionString()}));
        }
        Driver driver = null;
        // determine driver to use
        try {
            // Without a loader the class is resolved with Class.forName. An object that is not a
            // Driver leaves driver null and is reported below as not found.
            if (loader == null) {
                final Object obj = Class.forName(getConnectionString()).newInstance();
                
                if ((obj != null) && (obj instanceof Driver)) {
                    driver = (Driver) obj;
                }
            }
            else {
                // With a loader the cast is unchecked here. A non-Driver class fails with
                // ClassCastException, which the catch below wraps like any other loading error.
                driver = (Driver) loader.loadClass(getConnectionString()).newInstance();
            }

        }
        catch (final Exception e) {
            throw new SqlDialectException(ExceptionFactory.formatMessage("Unable to load the appropriate driver [{0}]. Details: {1}",
                    new Object[]{getConnectionString(), e.getMessage()}));
        }
        try {
            if (driver == null) {
                throw new SqlDialectException(ExceptionFactory.formatMessage("Unable to load the appropriate driver [{0}]. Details: {1}",
                        new Object[]{getConnectionString(), "The driver class could not found."}));
            }
            
            // Driver.connect returns null when the driver does not accept the URL, so callers can
            // receive null.
            return driver.connect(connString, new Properties());
        }
        catch (final SQLException e1) {
            // keep the connection string out of the reported message
            if (e1.getMessage() != null && e1.getMessage().contains(connString)){
                throw new SQLException(e1.getMessage().replace(connString, "{Your Connection String}"), e1.getSQLState(), e1.getErrorCode(), e1.getCause());
            }else {
                throw e1;
            }
        

        }
    }

    /**
     * Falls back to the driver class name and caches it in the field, so a later
     * setConnectionString(null) or empty value restores the default on the next call.
     */
    public String getConnectionString() {
        // default to the driver class name
        if ((connectionString == null) || (connectionString.length() <= 0)) {
            connectionString = getDriverClassName();
        }
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * Returns the driver class name used by this {@code Dialect}.
     *
     * @return a {@code String} with the fully-qualified class name.
     */
    public abstract String getDriverClassName();

    /**
     * A null array is ignored and the previous arguments are kept.
     */
    public void setDriverArgs(String[] driverArgs) {
        if (driverArgs != null) {
            this.driverArgs = driverArgs;
        }
    }

    /**
     * Provides the string pattern that the provider uses to quote identifiers.
     *
     * @return a {@code String} with the template to use to quote identifiers.
     */
    public String getQuoteTemplate() {
        // Used as a String.format pattern by quoteString, so an override must contain exactly one
        // %s, and any literal percent sign must be written as %%.
        return "\"%s\"";
    }

    public Object adjustValue(final Object value, final int type)
            throws SQLException {

        return value;

    }

    public int adjustLength(int inputLength) {
        return inputLength;
    }

    public SqlNameMapper getSqlNameMapper() {

        return null;

    }

    public abstract String getBooleanType();
    public abstract String getTextType();
    public abstract String getIntegerType();

    public abstract String getBlobType();

    public abstract String getDateType();

    /**
     * Clamps the arguments before building the type. Precision goes into 1..getMaxPrecision().
     * Scale goes into 0..getMaxScale() and never exceeds the precision. With a max of 38: (50, 60)
     * gives decimal(38, 38), (10, 12) gives decimal(10, 10), and (0, -1) gives decimal(1, 0).
     */
    public String getDecimalType(int precision, int scale) {
        if (precision<1) precision = 1;
        if (precision>getMaxPrecision()) precision = getMaxPrecision();
        if (scale<0) scale = 0;
        if (scale>getMaxScale()) scale = getMaxScale();
        if (scale>precision) scale = precision;
        return "decimal(" + precision + ", " + scale + ")";
    }

    public String getAutoIncrementKey() {
        return " INTEGER Primary Key AUTOINCREMENT ";

    }

    protected abstract int getMaxPrecision();

    /**
     * By default the scale limit is the same as the precision limit.
     */
    protected int getMaxScale() {
        return getMaxPrecision();
    }

    /**
     * Returns the default type for Strings in this {@code Dialect}. For most
     * {@code Dialect}s, this will be {@code getVarcharType}.
     *
     * @return a {@code String} with the default type name to declare in SQL for
     *         strings.
     */
    public String getDefaultTypeName() {
        return getVarcharType();
    }

    public abstract String getCharType();

    public abstract String getVarcharType();

    public abstract String getNumericType();

    /**
     * Returns the best approximate equivalent SQL type for the supplied
     * parameters.
     *
     * @param repeating use the repeating data type (char, varchar, numeric etc.)?
     *                  If false it will use the fixed type.
     * @param size      the size of the value to be supported.
     * @return the type for the supplied parameters.
     */
    public abstract String getTypeForSize(boolean repeating, int size);

    /**
     * Does this {@code Dialect} support the use of {@code column IDENTITY}
     * definitions?
     *
     * @return {@code true} if the column's values must be automatically
     * generated by the database, like autoincrement, identity or serial values.
     */
    public abstract boolean supportsIdentity();

    /**
     * Does this {@code Dialect} support the use of database sequences?
     *
     * @return {@code true} if the values must be automatically generated by
     * using a database sequence.
     */
    public abstract boolean supportsSequences();

    /**
     * Does this {@code Dialect} support batch operations?
     *
     * @return {@code true} if this {@code Dialect} can execute various
     * operations in batches.
     */
    public abstract boolean supportsBatch();

    /**
     * Does this {@code Dialect} support transactional scopes (atomic changes)?
     *
     * @return {@code true} if this {@code Dialect} can define transactions.
     */
    public boolean supportsTransactions() {
        return true;
    }

    /**
     * Does this {@code Dialect} support indexes on CUD operations?
     *
     * @return {@code true} if this {@code Dialect} supports the use of a index.
     */
    public boolean supportsIndexes() {
        return true;
    }

    /**
     * Does this {@code Dialect} support check constraints?
     *
     * @return {@code true} if this {@code Dialect} allow the use of the check
     * clause within tables.
     */
    public boolean supportsCheckConstraints() {
        return true;
    }

    /**
     * Builds the query to use to test for the existence of a table.
     *
     * @param schema    In the case the schema contains objects for test is not the
     *                  default one.
     * @param tableName The table to test.
     * @return A querying statement that should return a value greater than zero
     * when the table exists.
     */
    public abstract String buildSearchQuery(String schema, String tableName) throws Exception;

    /**
     * Does this {@code Dialect} case sensitive?
     *
     * @return {@code true} if this {@code Dialect} case sensitive and runs as an
     * upper case; if {@code false}, it doesn't care about case.
     */
    public boolean isUpperCase() {
        return false;
    }

    /**
     * Does this {@code Dialect} case sensitive?
     *
     * @return {@code true} if this {@code Dialect} case sensitive and runs as a
     * lower case; if {@code false}, it doesn't care about case.
     */
    public boolean isLowerCase() {
        return false;
    }

    /**
     * Wraps the metadata gathered for use in DDL/DML operations.
     *
     * @return The context information for this {@code Dialect}.
     */
    public DialectOptions getMetadata() {
        // Built once and cached. Overrides of the flags are read only on the first call, so later
        // changes do not show unless setMetadata replaces the object.
        if (metadata == null) {
            metadata = new DialectOptions(
                    getQuoteTemplate(),
                    getIdentifierQuote(),
                    supportsIdentity(),
                    supportsSequences(),
                    supportsBatch(),
                    isUpperCase(),
                    isLowerCase(),
                    false
            );
        }
        return metadata;
    }

    /**
     * Does the provider use a metadata cache?
     *
     * @return {@code true} if the provider uses metadata cache.
     */
    public boolean usesMetadataCache() {
        return true;
    }

    public void setMetadata(DialectOptions metadata) {
        this.metadata = metadata;
    }

    public String getIdentifierQuote() {
        return "?";
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the names of the key columns from the specified table.
     *
     * @param table The specific table to test.
     * @return The name of the columns in the table that are part of the primary
     * key.
     */
    public String[] getPrimaryKeyColumns(Connection conn, TableRef table)
            throws SQLException {

        // The plain table name is used unless the dialect forces case. In that case the name is
        // used, upper- or lower-cased, because the catalog stores folded names.
        String tblName = table.getTableName();

        // Code to ensure dialects behaving that way force case
        if (this.isUpperCase()) {
            tblName = table.getTableName().toUpperCase();
        }
        else if (this.isLowerCase()) {
            tblName = table.getTableName().toLowerCase();
        }

        // Look for the primary key details in the metadata
        final ResultSet keys =
                conn.getMetaData().getPrimaryKeys(table.getCatalog(), table.getSchema(), tblName);

        final List<String> keyNames = new ArrayList<String>();

        // Names come back in the ResultSet's order, and a table with no primary key yields an
        // empty array.
        try {
            while (keys.next()) {
                keyNames.add(keys.getString(COLUMN_NAME_LABEL));
            }
        } finally {
            keys.close();
        }

        return keyNames.toArray(new String[0]);

    }

    /**
     * Creates a copy of this {@code Dialect}.
     */
    protected abstract SqlDialect copyDialect();

    /**
     * Gets a {@code Dialect} for the particular SQL provider based on
     * a driver class name.
     *
     * @param driverName The driver class name to look up.
     * @return A {@code Dialect} object based on the supplied name.
     * @throws SQLException
     */
    public static SqlDialect forConnectionString(String driverName) throws SQLException {
        // This identifier is matched ignoring case and builds its dialect reflectively. Any
        // failure there is rethrown as SqlDialectException carrying only the message.
        if (!RsbUtils.isEmpty(driverName)) {
            if (RsbUtils
                    .equalsIgnoreCaseNullSafe(driverName, "cdata.android.sqlite")) {
                try {
                    return ((SqlDialect) Class.forName("core.SqlAndroidFactory").newInstance());
                } catch (Exception e) {

                    throw new SqlDialectException(e.getMessage());
                }
            }
        }

        // Known drivers get a copy, so per-connection settings such as setConnectionString or
        // setEnabled never change the shared static instances.
        final SqlDialect dialect = SqlDialect.driversByName.get(driverName.toUpperCase());

        if (dialect != null) {
            return dialect.copyDialect();
        }

        // Unlike the map lookup, this prefix test is case-sensitive.
        if (driverName.startsWith("cdata.jdbc.")) {
            return new CDataDialect(driverName);
        }
        else {
            return new GenericDialect(driverName);
        }
    }

    /**
     * Gets a {@code Dialect} by directly pulling a specific {@code Dialect}.
     *
     * @param database The database from which the dialect must be mapped.
     * @return A {@code Dialect} mapped to the specific value on
     * {@code DatabaseType}
     */
    public static SqlDialect forDatabase(final DatabaseType database) {

        // Each call returns a new instance. Types without a case here get a GenericDialect with an
        // empty driver name.
        switch (database) {
            case Derby:
                return new DerbyDialect();
            case MySQL:
                return new MySQLDialect();
            case Oracle:
                return new OracleDialect();
            case PostgreSQL:
                return new PostgreSqlDialect();
            case SQLServer:
                return new SqlServerDialect();
            case AmazonRedshift:
                return new RedshiftDialect();
            default:
                return new GenericDialect("");
        }

    }

    /**
     * Returns a query string generated for the supplied {@code SqlQuery}
     * declaration.
     *
     * @param queryDecl The {@code SqlQuery} tree structure the query must
     *                  be generated for.
     * @return The query as a single string.
     * @throws Exception Raised when the query cannot be generated.
     */
    public String renderQuery(SqlQuery queryDecl) throws Exception {

        ExpressionWriter queryWriter;
        // Without a name mapper, rendering uses the writer registered under "Sqlite".
        if (getSqlNameMapper() == null) {
            queryWriter = ExpressionWriter.forDialectName("Sqlite");
        } else {
            queryWriter = ExpressionWriter.forNameMapper(getSqlNameMapper());
        }

        queryWriter.setOptions(getMetadata());

        // Send the query to render
        return queryWriter.write(queryDecl.getExpression());

    }

    /**
     * Formats a column identifier based on its TableName and column name, quoting
     * it if needed.
     *
     * @param identifier The identifier name (table and column).
     * @return The correctly formatted {@code String}.
     * @throws Exception Raised when the identifier cannot be quoted.
     */
    public String formatIdentifier(String identifier) throws Exception {

        // Oracle and Derby dialects, including subclasses, upper-case the whole quoted result.
        // With the default template, order becomes "ORDER".
        return ((!(this instanceof OracleDialect)) && (!(this instanceof DerbyDialect))) ? //
                quoteString(identifier) : //
                quoteString(identifier).toUpperCase();


    }

    /**
     * Builds the {@code String} to define an {@code Index}.
     *
     * @param tableName     The name of the table this Index refers to.
     * @param indexName     The name of the Index to set.
     * @param columnNames   The name of the columns declared in the Index.
     * @param columnOrdinal The position of each column in the Index.
     * @return {@code null} by default.
     * @throws Exception Raised when the Index cannot be generated.
     */
    public String buildIndexSql(
            String tableName,
            final String indexName,
            final List<String> columnNames,
            final int[] columnOrdinal) throws Exception {

        return null;
    }

    /**
     * Builds the {@code String} to create a sequence.
     *
     * @return A {@code String} to support sequenced keys. {@code null}
     * if the schema does not support sequences.
     */
    public String getSequenceQuery() throws Exception {
        return null;
    }

    public String quoteString(String s) {
        return String.format(getQuoteTemplate(), s);
    }


}
