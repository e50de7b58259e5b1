/*
 * Drives PagedQueryReader over an in-memory Derby table while each reader's page buffer is limited
 * to two pages. It checks that every row matching a bound parameter comes through in order, once
 * without and once with a Timeout setting. readAll builds each reader on its own new connection to
 * the same in-memory database, so the table must already exist before it is called.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Hashtable;
import org.junit.Test;

public class PagedQueryReaderTest {

    /**
     * Reads every row of the query with the parameter min bound to 2 and joins the NAME values,
     * each followed by ';'. The reader's connection URL has no create=true, so the database must
     * already exist; settings goes to that connection. The column check runs after the loop, and
     * index 1 is NAME because the SELECT lists ID first.
     */
    static String readAll(DbConnection db, Hashtable settings, String sql) throws Exception {
        Hashtable values = new Hashtable();
        values.put("min", "2");
        PagedQueryReader reader = new PagedQueryReader(new BaseConnection(null, new RequestContext(db)) {
        }, new DbConnection(SqlDialect.forConnectionString(SqlDialectTest.DERBY), "jdbc:derby:memory:paged", settings),
                new TableListingTest.Services(), values, new StatementText(sql, new String[] { "min" }), null, null, 0);
        StringBuffer sb = new StringBuffer();
        while (reader.next()) {
            sb.append(reader.getCurrentItem().getRow().get("NAME")).append(';');
        }
        assertEquals("NAME", reader.getColumns().get(1).get("name"));
        reader.close();
        return sb.toString();
    }

    @Test
    public void readsEveryRowThroughTheBoundedBuffer() throws Exception {
        // Set as a system property before any reader is built; it is cleared again at the end of
        // the test.
        System.setProperty(ConnectionProperty.PageBufferMaxPages, "2");
        DbConnection db = new DbConnection(SqlDialect.forConnectionString(SqlDialectTest.DERBY), "jdbc:derby:memory:paged;create=true", new Hashtable());
        Statement st = db.getJdbcConnection().createStatement();
        st.execute("CREATE TABLE T (ID INT, NAME VARCHAR(10))");
        st.execute("INSERT INTO T VALUES (1, 'one'), (2, 'two'), (3, 'three'), (4, 'four'), (5, 'five'), (6, 'six')");
        // With ID >= 2, five of the six rows match, so both runs expect two through six in ID
        // order.
        String sql = "SELECT ID, NAME FROM T WHERE ID >= ? ORDER BY ID";
        // no Timeout setting: the reader waits for each row
        assertEquals("two;three;four;five;six;", readAll(db, new Hashtable(), sql));
        Hashtable settings = new Hashtable();
        settings.put("Timeout", "5");
        assertEquals("two;three;four;five;six;", readAll(db, settings, sql));
        System.clearProperty(ConnectionProperty.PageBufferMaxPages);
        db.close();
    }
}
