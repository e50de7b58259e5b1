package GalviLin;

/**
 * A source of feed items that a FeedCache reads through a ProviderOperation; the program that
 * builds the cache hands it in.
 */
public interface FeedProvider {

	/**
	 * Emits the feed's items into the context as a feed script does (its channel into the
	 * context's info node); with headerOnly, the channel alone.
	 */
	void load(RenderContext ctx, boolean headerOnly) throws RenderException;
}
