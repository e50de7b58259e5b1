/*
 * Processes a cursor by passing it straight to the inherited handleCursor.
 */
package GalviLin;

class ClauseProcessor extends CursorProcessorBase
{
	@Override
	protected void process(Cursor origCursor) throws Exception
	{
		handleCursor(origCursor);
	}

}
