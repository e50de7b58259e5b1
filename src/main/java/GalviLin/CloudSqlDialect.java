package GalviLin;

/**
 * Google Cloud SQL (a hosted MySQL) through Google's driver.
 */
public class CloudSqlDialect extends MySQLDialect {

    @Override
    public String getDriverClassName() {
        return "com.google.cloud.sql.Driver";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new CloudSqlDialect();
    }
}
