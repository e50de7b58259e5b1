package GalviLin;

/**
 * Oracle through the driver's old class name, oracle.jdbc.driver.OracleDriver.
 */
public class OracleDriverInfo extends OracleDialect {

    public OracleDriverInfo() {
        super("oracle.jdbc.driver.OracleDriver");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new OracleDriverInfo();
    }
}
