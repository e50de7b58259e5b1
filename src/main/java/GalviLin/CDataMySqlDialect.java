package GalviLin;

// 驱动实现类
class CDataMySqlDialect extends JdbcDriverBase
{
	/** 驱动类名 */
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

	/**
	 * 获取驱动类名
	 */
	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}

	/**
	 * 创建新的驱动实例
	 */
	@Override
	protected SqlDialect copyDialect()
	{
		// Each call returns a new instance of this driver class.
		return new CDataMySqlDialect();
	}
}
