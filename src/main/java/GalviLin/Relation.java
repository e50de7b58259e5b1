package GalviLin;

/**
 * The column that filter terms restrict, e.g. orders.id in orders.id > 5. Two relations are the
 * same when their table and column names are, in any case.
 */
public class Relation implements Comparable<Relation> {
	private final ColumnRef column;

	public Relation(ColumnRef column) {
		this.column = column;
	}

	public ColumnRef getColumn() {
		return column;
	}

	private String key() {
		return (column.getTableName() == null ? "" : column.getTableName().toLowerCase()) + "." + column.getColumnName().toLowerCase();
	}

	@Override
	public int compareTo(Relation other) {
		return key().compareTo(other.key());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Relation && compareTo((Relation) other) == 0;
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}
}
