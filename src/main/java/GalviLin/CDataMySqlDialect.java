package GalviLin;

// The dialect of the MySQL driver of the same maker
class CDataMySqlDialect extends JdbcDriverBase
{
	/** The driver class this dialect is chosen for. */
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

	/**
	 * The driver class name.
	 */
	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}

	/**
	 * A new instance of this dialect.
	 */
	@Override
	protected SqlDialect copyDialect()
	{
		// Each call returns a new instance of this dialect.
		return new CDataMySqlDialect();
	}
}
