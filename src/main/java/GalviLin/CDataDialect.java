package GalviLin;

/**
 * Any other database through a third party's driver class (a name starting "cdata.jdbc."), which
 * is not served: point {@link #setConnectionString(String)} at a served driver class to connect.
 */
public class CDataDialect extends GenericDialect {

    public CDataDialect(String driverClassName) {
        super(driverClassName);
    }

    @Override
    protected SqlDialect copyDialect() {
        return new CDataDialect(getDriverClassName());
    }
}
