package GalviLin;

/**
 * A column value under a name.
 */
public class NamedItem {
	public final String name;
	public final ColumnValue value;

	public NamedItem(String name, ColumnValue value) {
		this.name = name;
		this.value = value;
	}
}
