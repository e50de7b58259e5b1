package GalviLin;

/**
 * A source of feed items that a FeedCache reads through a ProviderOperation.
 */
public interface FeedProvider {
}
