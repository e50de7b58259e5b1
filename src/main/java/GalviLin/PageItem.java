package GalviLin;

/**
 * A row of a page of results, its values by column name.
 */
public class PageItem {
	private Property row;

	public PageItem(Property row) {
		this.row = row;
	}

	public Property getRow() {
		return row;
	}
}
