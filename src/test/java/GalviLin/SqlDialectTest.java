/*
 * Checks SqlDialect, which picks a dialect from a driver class name or a database type and
 * supplies type names, identifier quoting, rendered WHERE clauses and connections. The choice and
 * naming tests create dialects and compare strings. The connection tests run against embedded
 * in-memory Derby and SQLite. One builds a table from the dialect's type names and reads its
 * primary key through a proxy that watches the keys' ResultSet. Another runs a rendered query in
 * Derby and checks the row count. The last two cover a driver class that cannot be loaded until
 * the connection string names one that can, and SQLExceptions whose message is replaced by a
 * placeholder or is absent.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import org.junit.Test;

public class SqlDialectTest {

    /**
     * Derby's embedded driver class name, used both to choose DerbyDialect and to connect.
     */
    static final String DERBY = "org.apache.derby.jdbc.EmbeddedDriver";

    static {
        // The static block runs before any test and writes Derby's log under target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    @Test
    public void choosesTheDialectByDriverClassOrDatabase() throws Exception {
        // An upper-cased class name still gives DerbyDialect, as a new instance rather than the
        // shared DERBY_DIALECT constant.
        SqlDialect derby = SqlDialect.forConnectionString(DERBY.toUpperCase());
        assertTrue(derby instanceof DerbyDialect);
        assertNotSame(SqlDialect.DERBY_DIALECT, derby);
        assertTrue(SqlDialect.forConnectionString("redshift") instanceof RedshiftDialect);
        // A more specific cdata name gives CDataMySqlDialect, any other cdata name gives plain
        // CDataDialect, and an unmatched name such as org.h2.Driver gives GenericDialect. Each
        // dialect keeps the class name as its connection string.
        assertTrue(SqlDialect.forConnectionString("cdata.jdbc.mysql.MySQLDriver") instanceof CDataMySqlDialect);
        assertEquals("oracle.jdbc.driver.OracleDriver",
                SqlDialect.forConnectionString("oracle.jdbc.driver.OracleDriver").getConnectionString());
        SqlDialect cdata = SqlDialect.forConnectionString("cdata.jdbc.sheets.SheetsDriver");
        assertEquals(CDataDialect.class, cdata.getClass());
        assertEquals("cdata.jdbc.sheets.SheetsDriver", cdata.getConnectionString());
        assertEquals(GenericDialect.class, SqlDialect.forConnectionString("org.h2.Driver").getClass());
        assertTrue(SqlDialect.forDatabase(DatabaseType.AmazonRedshift) instanceof RedshiftDialect);
    }

    @Test
    public void typeNamesStayWithinEachDialectsLimits() throws Exception {
        // Derby caps precision and scale at 31, so (50, 60) becomes (31, 31). MySQL caps them at
        // 65 and 30.
        assertEquals("decimal(31, 31)", new DerbyDialect().getDecimalType(50, 60));
        assertEquals("decimal(65, 30)", new MySQLDialect().getDecimalType(70, 40));
        // The Oracle type switches from VARCHAR2 to CLOB when the size passes 4000.
        assertEquals("VARCHAR2(4000)", new OracleDialect().getTypeForSize(true, 4000));
        assertEquals("CLOB", new OracleDialect().getTypeForSize(true, 4001));
        assertEquals("NCHAR(10)", new JtdsDialect().getTypeForSize(false, 10));
        // SQL Server wraps names in brackets, and the Oracle driver dialect upper-cases them
        // inside double quotes.
        assertEquals("[order]", new SqlServerDialect().formatIdentifier("order"));
        assertEquals("\"ORDER\"", new OracleDriverDialect().formatIdentifier("order"));
    }

    @Test
    public void connectsAndReadsPrimaryKeysOnDerbyAndSqlite() throws Exception {
        // Derby folds unquoted names to upper case, SQLite keeps them; both list keys by column name.
        checkKeys(DERBY, "jdbc:derby:memory:keys;create=true", "LINE_NO", "ORDER_ID");
        checkKeys("org.sqlite.JDBC", "jdbc:sqlite::memory:", "line_no", "order_id");
    }

    private static void checkKeys(String driver, String url, String... keys) throws Exception {
        SqlDialect d = SqlDialect.forConnectionString(driver);
        // The dialect loads its driver through the given class loader and opens the URL.
        Connection c = d.connect(url, SqlDialectTest.class.getClassLoader());
        try {
            // The table is built only from the dialect's own type names, so each of them must be
            // accepted by the database. The primary key spans two columns.
            c.createStatement().execute("CREATE TABLE order_lines (order_id " + d.getIntegerType()
                    + " NOT NULL, line_no " + d.getIntegerType() + " NOT NULL, item " + d.getTypeForSize(true, 40)
                    + ", code " + d.getTypeForSize(false, 4) + ", price " + d.getDecimalType(12, 2) + ", paid "
                    + d.getBooleanType() + ", made " + d.getDateType() + ", body " + d.getTextType() + ", data "
                    + d.getBlobType() + ", PRIMARY KEY (order_id, line_no))");
            // the keys' ResultSet is kept to check that it is closed
            final java.sql.DatabaseMetaData meta = c.getMetaData();
            // A one-element array lets the lambda store the ResultSet for the check afterwards.
            final ResultSet[] read = new ResultSet[1];
            // The proxy sends every call to c except getMetaData. That call returns a second proxy
            // which records the ResultSet of getPrimaryKeys before handing it back.
            Connection spy = (Connection) Proxy.newProxyInstance(SqlDialectTest.class.getClassLoader(), new Class[] { Connection.class },
                    (p, m, a) -> !m.getName().equals("getMetaData") ? m.invoke(c, a)
                            : Proxy.newProxyInstance(SqlDialectTest.class.getClassLoader(), new Class[] { java.sql.DatabaseMetaData.class },
                                    (p2, m2, a2) -> m2.getName().equals("getPrimaryKeys") ? read[0] = (ResultSet) m2.invoke(meta, a2) : m2.invoke(meta, a2)));
            assertArrayEquals(keys, d.getPrimaryKeyColumns(spy, new TableRef(null, null, "order_lines")));
            // getPrimaryKeyColumns has to have closed the ResultSet it read.
            assertTrue(read[0].isClosed());
        } finally {
            c.close();
        }
    }

    @Test
    public void rendersAQueryThatTheDatabaseRuns() throws Exception {
        SqlQuery query = new SqlQuery(new BinaryExpression(
                new BinaryExpression(new Comparison(new ColumnRef("item"), ComparisonOperator.EQUAL, new Literal("O'Brien")),
                        Operator.Or, new Comparison(new ColumnRef("qty"), ComparisonOperator.BIGGER_EQUAL, new Literal(2))),
                Operator.And, new Comparison(new ColumnRef("note"), ComparisonOperator.IS_NOT, new Literal(null))));
        // The single quote in O'Brien is doubled, Literal(null) renders as NULL, and MariaDB
        // quotes column names with backticks.
        assertEquals("(`item` = 'O''Brien' OR `qty` >= 2) AND `note` IS NOT NULL", new MariaDbDialect().renderQuery(query));
        SqlDialect derby = SqlDialect.forConnectionString(DERBY);
        Connection c = derby.connect("jdbc:derby:memory:render;create=true", null);
        try {
            c.createStatement().execute("CREATE TABLE lines (item VARCHAR(20), qty INTEGER, note VARCHAR(20))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO lines VALUES (?, ?, ?)");
            // O'Brien matches on item, and x (qty 3) matches on qty. y has qty 5 but a null note,
            // and z matches neither branch, so the count is 2.
            Object[][] rows = {{"O'Brien", 1, "a"}, {"x", 3, "b"}, {"y", 5, null}, {"z", 1, "c"}};
            for (Object[] row : rows) {
                insert.setString(1, (String) row[0]);
                insert.setInt(2, (Integer) row[1]);
                // setObject with Types.VARCHAR binds the null note as a typed SQL NULL.
                insert.setObject(3, row[2], Types.VARCHAR);
                insert.executeUpdate();
            }
            // The same query rendered for Derby must run as the WHERE clause of a real statement.
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM lines WHERE " + derby.renderQuery(query));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void reportsAnUnknownDriverUntilASettingNamesAServedOne() throws Exception {
        SqlDialect mysql = SqlDialect.forConnectionString("cdata.jdbc.mysql.MySQLDriver");
        try {
            // The driver class this dialect names cannot be loaded here, so connect fails whatever
            // the URL is, and the message names the class.
            mysql.connect("jdbc:sqlite::memory:", null);
            fail();
        } catch (SqlDialectException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to load the appropriate driver [cdata.jdbc.mysql.MySQLDriver]"));
        }
        mysql.setConnectionString("org.sqlite.JDBC");
        // After the connection string is set to the SQLite driver class, the same dialect instance
        // connects.
        mysql.connect("jdbc:sqlite::memory:", null).close();
    }

    @Test
    public void keepsTheConnectionStringOutOfDriverErrors() throws Exception {
        try {
            // The unknown 'bogus' attribute makes Derby reject the URL, and the message shows a
            // placeholder in place of the URL.
            new DerbyDialect().connect("jdbc:derby:memory:x;create=true;bogus", null);
            fail();
        } catch (SQLException e) {
            assertEquals("The URL '{Your Connection String}' is not properly formed.", e.getMessage());
        }
        // JDBC allows a driver error without a message; it must come through, not an NPE.
        try {
            // The driver's exception keeps its type, SQLTimeoutException, and its null message
            // when it comes through connect.
            new GenericDialect(SilentDriver.class.getName()).connect("jdbc:silent:", null);
            fail();
        } catch (SQLTimeoutException e) {
            assertNull(e.getMessage());
        }
    }

    /** Stand-in for a driver whose connect fails with an exception that has no message. */
    public static class SilentDriver implements Driver {
        public Connection connect(String url, Properties info) throws SQLException {
            // Every connect fails with an exception created without a message.
            throw new SQLTimeoutException();
        }
        public boolean acceptsURL(String url) {
            return true;
        }
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }
        public int getMajorVersion() {
            return 1;
        }
        public int getMinorVersion() {
            return 0;
        }
        public boolean jdbcCompliant() {
            return false;
        }
        public Logger getParentLogger() {
            return null;
        }
    }
}
