package GalviLin;

/**
 * The feed formatter used without a formatter name: each item as the default item formatter
 * writes it, one a line.
 */
public class DefaultFeedFormatter implements Formatter {
	private DefaultItemFormatter items = new DefaultItemFormatter();

	public String format(DataWrapper first, String[] args) {
		return items.format(first, args) + "\n";
	}

	public String formatItem(DataWrapper item) {
		return items.format(item, null) + "\n";
	}

	public String finish() {
		return "";
	}

	public String getUsage() {
		return "<rsb:info title='[feed]' desc='Returns the values of each item of the feed.'/>";
	}
}
