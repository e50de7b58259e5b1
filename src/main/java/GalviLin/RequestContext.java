package GalviLin;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs the procedures of one connection: prepare finds a procedure and builds its call, execute
 * binds the parameters to it, runs it and returns its rows.
 */
public class RequestContext {
	private DbConnection connection;
	private int rowsAffected = -1;

	public RequestContext(DbConnection connection) {
		this.connection = connection;
	}

	/**
	 * The call of the procedure, or null when the database has no such procedure. Its name is
	 * [catalog.][schema.]name; the scope gives the parts it leaves out.
	 */
	public PreparedCall prepare(ExecutionRequest request) throws Exception {
		String[] parts = NameParser.split(new NameReader(request.getProcedure().getName()));
		QualifiedName scope = request.getScope();
		if (scope != null) {
			parts[0] = parts[0] == null ? scope.getCatalog() : parts[0];
			parts[1] = parts[1] == null ? scope.getSchema() : parts[1];
		}
		ProcedureMetadata meta = connection.getProcedureMetadata(parts[0], parts[1], parts[2]);
		QualifiedName name = meta.getProcedure();
		if (name == null) {
			return null;
		}
		SqlDialect dialect = connection.getDialect();
		String target = dialect.quoteString(name.getName());
		if (name.getSchema() != null) {
			target = dialect.quoteString(name.getSchema()) + "." + target;
		}
		List<ParameterInfo> placeholders = new ArrayList<ParameterInfo>();
		ParameterInfo returned = null;
		for (ParameterInfo p : meta.getParameters()) {
			if (p.getDirection() == DatabaseMetaData.procedureColumnReturn) {
				returned = p;
			} else if (p.getDirection() != DatabaseMetaData.procedureColumnResult) {
				placeholders.add(p);
			}
		}
		StringBuffer sql = new StringBuffer(returned == null ? "{call " : "{? = call ").append(target).append("(");
		for (int i = 0; i < placeholders.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		if (returned != null) {
			placeholders.add(0, returned);
		}
		return new PreparedCall(sql.append(")}").toString(), placeholders);
	}

	/**
	 * Runs the prepared call with the values of the parameters of the same names (case and a
	 * leading @ ignored; a parameter not given is NULL). The rows are the first result set of the
	 * call, else one row of its out values, else none. A null call gives null.
	 */
	public Cursor execute(PreparedCall call, List<StatementParameter> params, ExecutionOptions options) throws Exception {
		if (call == null) {
			return null;
		}
		CallableStatement cs = connection.getJdbcConnection().prepareCall(call.getSql());
		try {
			List<ParameterInfo> placeholders = call.getPlaceholders();
			Vector<ColumnMeta> outs = new Vector<ColumnMeta>();
			for (int i = 0; i < placeholders.size(); i++) {
				ParameterInfo p = placeholders.get(i);
				if (p.getDirection() != DatabaseMetaData.procedureColumnIn) {
					cs.registerOutParameter(i + 1, p.getSqlType());
					outs.add(new ColumnMeta(i, p.getName(), p.getSqlType(), 0));
				}
				if (p.getDirection() == DatabaseMetaData.procedureColumnIn || p.getDirection() == DatabaseMetaData.procedureColumnInOut) {
					Object value = valueOf(p.getName(), params);
					if (value == null) {
						cs.setNull(i + 1, p.getSqlType());
					} else {
						cs.setObject(i + 1, value);
					}
				}
			}
			MemoryCursor rows;
			if (cs.execute()) {
				rows = copy(connection, cs.getResultSet());
				rowsAffected = -1;
			} else {
				rowsAffected = cs.getUpdateCount();
				Vector<Vector> data = new Vector<Vector>();
				ColumnMeta[] columns = new ColumnMeta[outs.size()];
				if (outs.size() > 0) {
					Vector row = new Vector();
					for (int i = 0; i < columns.length; i++) {
						columns[i] = new ColumnMeta(i, outs.get(i).name, outs.get(i).getSubType(), 0);
						row.add(cs.getObject(outs.get(i).getIndex() + 1));
					}
					data.add(row);
				}
				rows = new MemoryCursor(connection, columns, data);
			}
			rows.init();
			return rows;
		} finally {
			cs.close();
		}
	}

	public DbConnection getConnection() {
		return connection;
	}

	/**
	 * The rows the last execute changed, or -1 when it returned rows or none ran.
	 */
	public int getRowsAffected() {
		return rowsAffected;
	}

	private static Object valueOf(String name, List<StatementParameter> params) {
		if (params != null) {
			for (StatementParameter sp : params) {
				String given = sp.getName().startsWith("@") ? sp.getName().substring(1) : sp.getName();
				if (given.equalsIgnoreCase(name)) {
					return sp.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * The rows of the result set, read into memory; closes it.
	 */
	static MemoryCursor copy(DbConnection connection, ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		ColumnMeta[] columns = new ColumnMeta[md.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnMeta(i, md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getPrecision(i + 1));
		}
		Vector<Vector> data = new Vector<Vector>();
		while (rs.next()) {
			Vector row = new Vector();
			for (int i = 0; i < columns.length; i++) {
				row.add(rs.getObject(i + 1));
			}
			data.add(row);
		}
		rs.close();
		return new MemoryCursor(connection, columns, data);
	}
}
