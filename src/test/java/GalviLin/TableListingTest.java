/*
 * Checks that TableListing finds a ConnectorRegistry registered as "connector.service" on the
 * request and lists the tables and views of each connector's database. A parser stub gives the
 * TABLE_SCHEMA criterion, and each listed row is turned into "schema.name:type;" text so that one
 * string compares the whole listing.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Hashtable;
import org.junit.Test;

public class TableListingTest {

    /** A request with no parameters and the services registered on it. */
    static class Services implements Request {
        /**
         * Services looked up by name; among the Request methods, only register and getService do
         * real work here.
         */
        Hashtable services = new Hashtable();

        public String getParam(String name) {
            return null;
        }

        public void setOutput(String name, String value) {
        }

        public void pushRow() {
        }

        public Property newResult() {
            return null;
        }

        public Property[] invoke(String operation, Property params) {
            return null;
        }

        public void register(String name, Object service) {
            services.put(name, service);
        }

        public Object getService(String name) {
            return services.get(name);
        }
    }

    /**
     * Registers the registry under the name the listing looks it up by.
     */
    static Request serving(final ConnectorRegistry registry) {
        Services request = new Services();
        request.register("connector.service", registry);
        return request;
    }

    /**
     * Gives a criterion only for TABLE_SCHEMA; every other column gets null, which means no
     * filter.
     */
    static Parser asking(final String schema) {
        return new Parser() {
            public String getCriteria(String column) {
                return column.equals("TABLE_SCHEMA") ? schema : null;
            }
        };
    }

    static String list(ConnectorRegistry registry, String schema) throws Exception {
        // The output columns are named in this order, and the rows are read back by index 0 to 2
        // in the same order.
        ColumnInfo[] cols = new ColumnInfo[3];
        String[] names = { "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE" };
        for (int i = 0; i < 3; i++) {
            cols[i] = new ColumnInfo();
            cols[i].name = names[i];
        }
        Cursor c = new TableListing(serving(registry), asking(schema), cols).listTables();
        StringBuffer sb = new StringBuffer();
        while (c.next()) {
            sb.append(c.getObject(0)).append('.').append(c.getObject(1)).append(':').append(c.getObject(2)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void listsTheTablesAndViewsOfEachConnector() throws Exception {
        // A separate in-memory database, created on connect.
        DbConnection db = new DbConnection(SqlDialect.forConnectionString(SqlDialectTest.DERBY), "jdbc:derby:memory:listing;create=true", new Hashtable());
        Statement st = db.getJdbcConnection().createStatement();
        st.execute("CREATE TABLE ORDERS (ID INT)");
        st.execute("CREATE VIEW BIG_ORDERS AS SELECT ID FROM ORDERS WHERE ID > 10");
        ConnectorRegistry registry = new ConnectorRegistry();
        // The connector name "sales" is what appears as the schema in the listing.
        registry.connectors.add(new ConnectorInfo("sales", db));
        // No criterion lists everything, "SALES" matches "sales" regardless of letter case, and
        // "hr" matches nothing, giving an empty string.
        assertEquals("sales.ORDERS:BASE TABLE;sales.BIG_ORDERS:VIEW;", list(registry, null));
        assertEquals("sales.ORDERS:BASE TABLE;sales.BIG_ORDERS:VIEW;", list(registry, "SALES"));
        assertEquals("", list(registry, "hr"));
        db.close();
    }
}
