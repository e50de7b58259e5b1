package GalviLin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Fetches the rows of a query into the page buffer that the visitor holds under the name
 * "QueryPageBuffer": the first next runs the query on the connection and starts the fetch, which
 * puts one item a row and waits while the buffer is full. next is true until the fetch has ended
 * and the buffer is empty.
 */
class QueryRowReader implements RowReader {
	private BaseConnection connection;
	private RowVisitor visitor;
	private Hashtable values;
	private StatementText statement;
	private Cursor cursor;
	private BoundedPageBuffer buffer;
	private Thread fetch;
	private PageItem lastItem;
	private Exception failure;

	/**
	 * The values are those of the statement's parameters by name. The settings, the scopes and
	 * the error option are not read: the connection runs the query as it is set up.
	 */
	public QueryRowReader(BaseConnection connection, DataSettings settings, RowVisitor visitor, Hashtable values,
			StatementText statement, QueryScope queryScope, Object scope, int errorOption) {
		this.connection = connection;
		this.visitor = visitor;
		this.values = values;
		this.statement = statement;
	}

	public PageItem getCurrentItem() {
		return lastItem;
	}

	public synchronized boolean next() throws Exception {
		if (fetch == null) {
			buffer = (BoundedPageBuffer) visitor.getService("QueryPageBuffer");
			cursor = connection.execute(statement, toParams(), 0);
			fetch = new Thread(new Runnable() {
				public void run() {
					fetchRows();
				}
			});
			fetch.setDaemon(true);
			fetch.start();
		}
		if (failure != null) {
			throw failure;
		}
		return !buffer.isDrained();
	}

	private void fetchRows() {
		try {
			ColumnMeta[] columns = cursor.getColumnInfo();
			while (cursor.next()) {
				Property row = new Property(new DataSet());
				for (int i = 0; i < columns.length; i++) {
					Object value = cursor.getObject(i);
					row.set(columns[i].name, value == null ? null : value.toString());
				}
				lastItem = new PageItem(row);
				if (!buffer.put(lastItem)) {
					break;
				}
			}
		} catch (Exception e) {
			failure = e;
		} finally {
			buffer.end();
		}
	}

	private Params toParams() {
		Params params = new Params();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			params.setValue(name, values.get(name).toString());
		}
		return params;
	}

	public void close() throws Exception {
		if (buffer != null) {
			buffer.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	public String getName() {
		return statement.getSql();
	}

	public List<Property> getColumns() {
		List<Property> list = new ArrayList<Property>();
		ColumnMeta[] columns = cursor == null ? new ColumnMeta[0] : cursor.getColumnInfo();
		for (int i = 0; i < columns.length; i++) {
			Property p = new Property(new DataSet());
			p.set("name", columns[i].name);
			p.set("type", String.valueOf(columns[i].getSubType()));
			list.add(p);
		}
		return list;
	}

	public List<Property> getParameters() {
		List<Property> list = new ArrayList<Property>();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Property p = new Property(new DataSet());
			p.set("name", name);
			p.set("value", values.get(name).toString());
			list.add(p);
		}
		return list;
	}

	public ResultMetadata getMetadata() {
		return new ResultMetadata(cursor == null ? new ColumnMeta[0] : cursor.getColumnInfo());
	}
}
