package GalviLin;

/**
 * The parts of an attribute name of a feed item: the prefix before the first ':' (or null) and
 * the name after it.
 */
public class FeedSpec {
	public String prefix;
	public String name;
}
