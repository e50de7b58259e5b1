package GalviLin;

/**
 * Microsoft SQL Server through Microsoft's driver: bracketed names, Unicode NCHAR/NVARCHAR up to
 * 4000 characters, (MAX) types for longer values, BIT, DATETIME2 and IDENTITY keys.
 */
public class SqlServerDialect extends GenericDialect {

    public SqlServerDialect() {
        super("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }

    @Override
    public String getQuoteTemplate() {
        return "[%s]";
    }

    @Override
    public String getBooleanType() {
        return "BIT";
    }

    @Override
    public String getTextType() {
        return "NVARCHAR(MAX)";
    }

    @Override
    public String getBlobType() {
        return "VARBINARY(MAX)";
    }

    @Override
    public String getDateType() {
        return "DATETIME2";
    }

    @Override
    public String getCharType() {
        return "NCHAR";
    }

    @Override
    public String getVarcharType() {
        return "NVARCHAR";
    }

    @Override
    protected int getMaxLength(boolean repeating) {
        return 4000;
    }

    @Override
    public String getAutoIncrementKey() {
        return " INT IDENTITY(1,1) PRIMARY KEY ";
    }

    @Override
    protected SqlDialect copyDialect() {
        return new SqlServerDialect();
    }
}
