package GalviLin;

/**
 * A primary or foreign key of a table, one column of it: the key's name and column and, for a
 * foreign key, the table and column it refers to (null for a primary key).
 */
public class KeyInfo {
	private String name;
	private String columnName;
	private String foreignTable;
	private String foreignColumn;

	public KeyInfo(String name, String columnName, String foreignTable, String foreignColumn) {
		this.name = name;
		this.columnName = columnName;
		this.foreignTable = foreignTable;
		this.foreignColumn = foreignColumn;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getForeignTable() {
		return foreignTable;
	}

	public String getForeignColumn() {
		return foreignColumn;
	}
}
