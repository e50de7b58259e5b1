package GalviLin;

/**
 * A step over a cursor: apply hands the cursor to process, which passes the cursor that results
 * to handleCursor; apply returns it.
 */
public abstract class CursorProcessorBase {
	private Cursor result;

	protected abstract void process(Cursor cursor) throws Exception;

	protected void handleCursor(Cursor cursor) {
		result = cursor;
	}

	/**
	 * The cursor process hands on, or null when it hands on none.
	 */
	public Cursor apply(Cursor cursor) throws Exception {
		result = null;
		process(cursor);
		return result;
	}
}
