package GalviLin;

/**
 * A table of a query's FROM, by the name (or alias) its columns are qualified with.
 */
public class TableSource {
	private final String name;

	public TableSource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
