package GalviLin;

/**
 * A parameter of a procedure: its name, its direction as JDBC's procedure column types give it
 * (1 in, 2 in/out, 3 result column, 4 out, 5 return value) and its java.sql.Types code.
 */
public class ParameterInfo {
	private String name;
	private int direction;
	private int sqlType;

	public ParameterInfo(String name, int direction, int sqlType) {
		this.name = name;
		this.direction = direction;
		this.sqlType = sqlType;
	}

	public String getName() {
		return name;
	}

	public int getDirection() {
		return direction;
	}

	public int getSqlType() {
		return sqlType;
	}
}
