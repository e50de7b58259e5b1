package GalviLin;

/**
 * The databases that {@link SqlDialect#forDatabase(DatabaseType)} maps to a dialect of their own.
 */
public enum DatabaseType {
    Derby, MySQL, Oracle, PostgreSQL, SQLServer, AmazonRedshift
}
