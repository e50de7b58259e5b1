/*
 * Creates an in-memory Derby database with a table T and three procedures whose bodies are the
 * static methods of this class. The tests run those procedures through StoredProcedureStatement
 * over DbConnection instances whose properties vary per test. Parameters are given as name and
 * value pairs; output parameters come back as a one-row cursor and a dynamic result set comes back
 * as its rows. The tests also check validation, read-only rules, a provider that refuses EXECUTE,
 * and names that are reported as not existing.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoredProcedureStatementTest {

    /**
     * create=true builds the in-memory database on first connect; every connection in the run then
     * shares it.
     */
    static final String URL = "jdbc:derby:memory:procs;create=true";

    static {
        // Set in a static initializer so Derby sees it when it starts and writes its log under
        // target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** Derby runs this as ADD_UP(IN A INT, IN B INT, OUT S INT). */
    public static void addUp(int a, int b, int[] sum) {
        // Java-style OUT parameters are one-element arrays whose slot 0 holds the value returned
        // to Derby.
        sum[0] = a + b;
    }

    /** Derby runs this as STAMP(IN T TIMESTAMP, IN B BOOLEAN, OUT S VARCHAR(40)). */
    public static void stamp(java.sql.Timestamp t, boolean b, String[] s) {
        s[0] = t.toLocalDateTime() + " " + b;
    }

    /** Derby runs this as FIRST_ROWS(IN N INT), returning the first n rows of T. */
    public static void firstRows(int n, ResultSet[] rows) throws Exception {
        // Derby's default connection is the connection of the calling statement, which is how the
        // procedure reads T.
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        // Descending order, so n = 2 returns the row for 2 first and then the row for 1.
        rows[0] = c.createStatement().executeQuery("SELECT ID, NAME FROM T WHERE ID <= " + n + " ORDER BY ID DESC");
    }

    @BeforeClass
    public static void createProcedures() throws Exception {
        // Connects through the dialect chosen for the Derby driver string, with no properties.
        Connection c = SqlDialect.forConnectionString(SqlDialectTest.DERBY).connect(URL, null);
        Statement st = c.createStatement();
        st.execute("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(10))");
        st.execute("INSERT INTO T VALUES (1, 'one'), (2, 'two'), (3, 'three')");
        st.execute("CREATE PROCEDURE ADD_UP(IN A INT, IN B INT, OUT S INT) PARAMETER STYLE JAVA LANGUAGE JAVA NO SQL"
                + " EXTERNAL NAME 'GalviLin.StoredProcedureStatementTest.addUp'");
        st.execute("CREATE PROCEDURE FIRST_ROWS(IN N INT) PARAMETER STYLE JAVA LANGUAGE JAVA READS SQL DATA"
                + " DYNAMIC RESULT SETS 1 EXTERNAL NAME 'GalviLin.StoredProcedureStatementTest.firstRows'");
        st.execute("CREATE PROCEDURE STAMP(IN T TIMESTAMP, IN B BOOLEAN, OUT S VARCHAR(40)) PARAMETER STYLE JAVA LANGUAGE JAVA"
                + " NO SQL EXTERNAL NAME 'GalviLin.StoredProcedureStatementTest.stamp'");
        // The in-memory database outlives this connection, so the later DbConnections find the
        // table and procedures.
        c.close();
    }

    /**
     * Arguments are name and value pairs turned into connection properties, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static DbConnection derby(String... settings) throws Exception {
        Hashtable props = new Hashtable();
        for (int i = 0; i < settings.length; i += 2) {
            props.put(settings[i], settings[i + 1]);
        }
        return new DbConnection(SqlDialect.forConnectionString(SqlDialectTest.DERBY), URL, props);
    }

    /**
     * A null name puts a null entry into the parameter list, which is how the unbindable-parameter
     * case is produced.
     */
    static Cursor run(DbConnection db, String procedure, Object... params) throws Exception {
        List<StatementParameter> list = new ArrayList<StatementParameter>();
        for (int i = 0; i < params.length; i += 2) {
            list.add(params[i] == null ? null : new StatementParameter((String) params[i], params[i + 1]));
        }
        StoredProcedureStatement st = new StoredProcedureStatement();
        st.init(db, new ProcedureInfo(procedure), list, null);
        return st.execute();
    }

    /**
     * Returns the failure message, or null when the procedure ran.
     */
    static String error(DbConnection db, String procedure, Object... params) {
        try {
            run(db, procedure, params);
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void runsAProcedureWithNamedAtAndPositionalParameters() throws Exception {
        DbConnection db = derby();
        // The lower-case procedure name and both "a" and "@B" bind by name; the output cursor has
        // one column S and one row.
        Cursor out = run(db, "add_up", "a", 2, "@B", 3);
        assertEquals("S", out.getColumnInfo()[0].name);
        assertTrue(out.next());
        assertEquals(5, out.getObject(0));
        assertFalse(out.next());
        // Schema-qualified name, with numbers given as parameter names.
        out = run(db, "APP.ADD_UP", "2", 40, "1", 2);
        out.next();
        assertEquals(42, out.getObject(0));
        // a result set comes back as the rows
        out = run(db, "first_rows", "n", 2);
        assertTrue(out.next());
        assertEquals("two", out.getObject(1));
        assertTrue(out.next());
        assertEquals(1, out.getObject(0));
        assertFalse(out.next());
        // texts in the source date format and true/false are read as the values they stand for
        java.time.LocalDateTime local = java.time.OffsetDateTime.parse("2024-03-05T10:20:30.250+01:00")
                .atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
        // The texts are converted to a TIMESTAMP and a BOOLEAN before the call, so the procedure
        // prints the instant and true.
        out = run(db, "STAMP", "t", "2024-03-05T10:20:30.250+01:00", "b", "TRUE");
        out.next();
        assertEquals(local + " true", out.getObject(0));
        db.close();
    }

    @Test
    public void validatesParametersAndProceduresWhenAsked() throws Exception {
        // With validation on, unknown parameter and procedure names are rejected before the call.
        DbConnection db = derby("ValidateStoredProcedureParameters", "true");
        assertEquals("The parameter 'c' does not exist.", error(db, "ADD_UP", "a", 1, "c", 2));
        assertEquals("The procedure 'nope' does not exist.", error(db, "nope", "a", 1));
        // a name#n is accepted when its base name exists
        Cursor out = run(db, "ADD_UP", "a", 1, "b", 2, "a#2", 9);
        out.next();
        assertEquals(3, out.getObject(0));
        db.close();
        db = derby();
        // Without validation, the extra parameter c is ignored and the call succeeds; an unknown
        // procedure fails with a different message.
        assertNull(error(db, "ADD_UP", "a", 1, "b", 1, "c", 2));
        assertEquals("The \"nope\" Stored Procedure is not found.", error(db, "nope", "a", 1));
        // The null entry is the second parameter, and the message reports it as 2.
        assertEquals("Unable to bind the parameter: 2.", error(db, "ADD_UP", "a", 1, null, null));
        assertEquals("Parameter name is empty.", error(db, "ADD_UP", "", 1));
        db.close();
    }

    @Test
    public void checksWhatTheProviderAllows() throws Exception {
        // A read-only connection refuses procedures unless AllowReadOnlyProcedures is set, here to
        // "yes".
        DbConnection db = derby("readonly", "true");
        assertEquals("The read-only data source supports only SELECT queries.", error(db, "ADD_UP", "a", 1));
        db.close();
        assertNull(error(derby("readonly", "true", "AllowReadOnlyProcedures", "yes"), "ADD_UP", "a", 1, "b", 1));
        DbConnection sqlite = new DbConnection(SqlDialect.forConnectionString("org.sqlite.JDBC"), "jdbc:sqlite::memory:", new Hashtable());
        // The SQLite dialect refuses the operation before any procedure name is looked up.
        assertEquals("The provider does not allow the \"EXECUTE\" operation.", error(sqlite, "anything"));
        sqlite.close();
    }

    @Test
    public void theLicenceProceduresStayBlocked() throws Exception {
        // A temporary folder is given as Location for this connection.
        File folder = Files.createTempDirectory("procs").toFile();
        DbConnection db = derby("Location", folder.getPath());
        // These names are reported as missing, echoing the name as given; for the schema-qualified
        // name the APP prefix is left out of the message.
        assertEquals("The procedure 'sys_activatelicense' does not exist.", error(db, "sys_activatelicense", "key", "x"));
        assertEquals("The procedure 'SYS_INSTALLTRIALLICENSE' does not exist.", error(db, "APP.SYS_INSTALLTRIALLICENSE"));
        db.close();
    }
}
