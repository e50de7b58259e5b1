package GalviLin;

/**
 * Base of the MySQL dialects reached through a third party's driver class. That class is not
 * served with the program: point {@link #setConnectionString(String)} at a served driver class
 * (e.g. org.mariadb.jdbc.Driver) to connect.
 */
public abstract class JdbcDriverBase extends MySQLDialect {
}
