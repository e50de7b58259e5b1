package GalviLin;

/**
 * An interface to a cursor of generic rows.
 */
public interface RowCursor extends Iterable<Property>
{
	/**
	 * Read the next row from the cursor.
	 * @return true when a row was read.
	 * @throws RenderException when there is a read error iterating through the cursor.
	 */
	public boolean moveNext() throws RenderException;

	/**
	 * Moves the row cursor to the specified position.
	 * 
	 * @param position The position to move the row cursor to.
	 * @return True if the move was completed, otherwise false.
	 * @throws RenderException Thrown if there is a read error iterating through the cursor.
	 */
	public boolean moveTo(int position) throws RenderException;

	/**
	 * Gets the current row from the cursor.
	 * @return current row.
	 * @throws RenderException when there is a read error iterating through the cursor.
	 */
	public Property getRow() throws RenderException;

	/**
	 * Peeks at the next row.
	 * 
	 * @return The next row.
	 * @throws RenderException Thrown if there is a read error iterating through the cursor.
	 */
	public Property peekRow() throws RenderException;

	/**
	 * Sets the visitor.
	 * @param visitor the row visitor.
	 */
	public void setVisitor(RowVisitor visitor) throws RenderException;

	/**
	 * Close the cursor.
	 * @throws RenderException when the cursor cannot be closed.
	 */
	public void close() throws RenderException;

	/**
	 * Reports an exception to the cursor.
	 * 
	 * @param exception The exception.
	 * @throws RenderException if the exception cannot be processed.
	 */
	public void fail(RenderException exception) throws RenderException;

	/**
	 * Return the next row in the cursor.
	 * 
	 * @return The next row.
	 * @throws RenderException Thrown if there is a read error iterating through the cursor.
	 */
	public Property nextRow() throws RenderException;

	/**
	 * Is the row cursor empty.
	 * @return true when the row cursor is empty.
	 */
	public boolean isEmpty();

	/**
	 * Returns the number of rows in the cursor.
	 * 
	 * @return The number of rows.
	 */
	public int getCount();

	/**
	 * The fetch size. 
	 * @param newSize The next fetch size.
	 */
	public void setFetchSize(int newSize) throws RenderException;

	/**
	 * Gets the current position.
	 *
	 * @return The current position in the row cursor.
	 */
	public int getPosition();

	/**
	 * Sets the current position.
	 * 
	 * @param index The new position in the row cursor.
	 * @throws RenderException if the position cannot be set.
	 */
	public void setPosition(int index) throws RenderException;

	/**
	 * Get the flags controlling the row cursor behavior.
	 */
	public int getFlags();

	/**
	 * Set the flags controlling the row cursor behavior.
	 * 
	 * @param flags The flags controlling the behavior.
	 * @throws RenderException if the flags cannot be set.
	 */
	public void setFlags(int flags) throws RenderException;
}
