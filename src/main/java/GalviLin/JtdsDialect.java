package GalviLin;

/**
 * SQL Server through the jTDS driver.
 */
public class JtdsDialect extends SqlServerDialect {

    @Override
    public String getDriverClassName() {
        return "net.sourceforge.jtds.jdbc.Driver";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new JtdsDialect();
    }
}
