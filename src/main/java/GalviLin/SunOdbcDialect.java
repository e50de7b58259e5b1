package GalviLin;

/**
 * An ODBC data source through the JDBC-ODBC bridge, which JDKs ship no longer (since 8): point
 * {@link #setConnectionString(String)} at a served driver class to connect.
 */
public class SunOdbcDialect extends GenericDialect {

    public SunOdbcDialect() {
        super("sun.jdbc.odbc.JdbcOdbcDriver");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new SunOdbcDialect();
    }
}
