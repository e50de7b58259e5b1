package GalviLin;

/**
 * Oracle through the driver's old class name, oracle.jdbc.driver.OracleDriver.
 */
public class OracleDriverDialect extends OracleDialect {

    public OracleDriverDialect() {
        super("oracle.jdbc.driver.OracleDriver");
    }

    @Override
    protected SqlDialect copyDialect() {
        return new OracleDriverDialect();
    }
}
