package GalviLin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The rows of a cursor in the order of the sort columns: init reads all of them, evaluates the
 * sort expressions (converted by the converter) over each row and sorts the rows by those keys
 * with the comparer, rows of equal keys keeping their order.
 */
public class SortedCursor implements BookmarkableCursor {
	private DataConnection owner;
	private DbConnection connection;
	private SortColumns columns;
	private Cursor source;
	private SqlExpressionConverter converter;
	private RowComparator comparer;
	private boolean descending;
	private MemoryCursor rows;

	public SortedCursor(DbConnection connection, SortColumns columns, Cursor source) {
		this.connection = connection;
		this.columns = columns;
		this.source = source;
	}

	public void setConverter(SqlExpressionConverter converter) {
		this.converter = converter;
	}

	public void setComparer(RowComparator comparer) {
		this.comparer = comparer;
	}

	/**
	 * Whether the largest keys come first.
	 */
	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public void init() throws Exception {
		MemoryCursor all = new MemoryCursor(connection, source, -1);
		all.init();
		ExecutionContext ctx = new ExecutionContext(null, all.getColumnInfo());
		List<SqlExpression> expressions = new ArrayList<SqlExpression>();
		for (Type column : columns) {
			expressions.add(converter.convert(column));
		}
		final List<Object[]> keyed = new ArrayList<Object[]>();
		while (all.next()) {
			Object[] keys = new Object[expressions.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = expressions.get(i).evaluate(ctx, all);
			}
			Vector row = new Vector();
			for (int i = 0; i < all.getColumnInfo().length; i++) {
				row.add(all.getObject(i));
			}
			keyed.add(new Object[] { keys, row });
		}
		Collections.sort(keyed, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				int c = comparer.compare((Object[]) a[0], (Object[]) b[0]);
				return descending ? -c : c;
			}
		});
		Vector<Vector> data = new Vector<Vector>();
		for (Object[] k : keyed) {
			data.add((Vector) k[1]);
		}
		rows = new MemoryCursor(connection, all.getColumnInfo(), data);
		rows.init();
	}

	public boolean next() {
		return rows.next();
	}

	public Object getObject(int index) {
		return rows.getObject(index);
	}

	public ColumnMeta[] getColumnInfo() {
		return rows.getColumnInfo();
	}

	public void setPosition(int row) {
		rows.setPosition(row);
	}

	public void close() {
	}

	public void attach(DataConnection owner) {
		this.owner = owner;
	}
}
