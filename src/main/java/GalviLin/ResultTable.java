package GalviLin;

import java.util.Vector;

/**
 * Rows of a metadata listing, each a Vector of values.
 */
public class ResultTable {
	private Vector<Vector> rows;

	public ResultTable(Vector<Vector> rows) {
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}
}
