package GalviLin;

/**
 * An index of a table, one column of it: the index's name, the column and whether the index is
 * unique.
 */
public class IndexInfo {
	private String name;
	private String columnName;
	private boolean unique;

	public IndexInfo(String name, String columnName, boolean unique) {
		this.name = name;
		this.columnName = columnName;
		this.unique = unique;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isUnique() {
		return unique;
	}
}
