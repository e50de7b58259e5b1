package GalviLin;

import java.util.List;

/**
 * A procedure call made ready by RequestContext.prepare: the JDBC call text and the parameters
 * of its placeholders, in order.
 */
public class PreparedCall {
	private String sql;
	private List<ParameterInfo> placeholders;

	public PreparedCall(String sql, List<ParameterInfo> placeholders) {
		this.sql = sql;
		this.placeholders = placeholders;
	}

	public String getSql() {
		return sql;
	}

	public List<ParameterInfo> getPlaceholders() {
		return placeholders;
	}
}
