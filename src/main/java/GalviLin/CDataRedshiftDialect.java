package GalviLin;

/**
 * Redshift through a third party's driver class, which is not served: point
 * {@link #setConnectionString(String)} at a served driver class to connect.
 */
public class CDataRedshiftDialect extends RedshiftDialect {

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.redshift.RedshiftDriver";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new CDataRedshiftDialect();
    }
}
