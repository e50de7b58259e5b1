package GalviLin;

/**
 * A cursor that can go back or forward to any row.
 */
public interface BookmarkableCursor extends Cursor {

	/**
	 * Places the cursor before the row of the 0-based number, so that next reads that row.
	 */
	void setPosition(int row) throws Exception;
}
