package GalviLin;

/**
 * A custom feed formatter, found by name (see RenderContext.getFeedFormatter): it writes the
 * header of a feed, then each item, then the end.
 */
public interface Formatter {

	/**
	 * The text before the items, from the feed's header item and the formatter's arguments.
	 */
	String format(Record2 header, String[] arguments);

	/**
	 * The text of one item.
	 */
	String formatItem(Record2 item);

	/**
	 * The text after the items.
	 */
	String finish();
}
