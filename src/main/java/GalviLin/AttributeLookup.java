package GalviLin;

/**
 * A parsed item or attribute name such as "rss:title", "phone#2", "phone#" or "@Foo" (see
 * RsbUtils.parseItemName).
 */
public class AttributeLookup extends FeedSpec {
	/** The name started with '@'. */
	public boolean isAtName;
	/** The name holds a '*'. */
	public boolean isWildcard;
	/** The name ended in '#', with or without an index after it. */
	public boolean isArray;
	/** The 1-based index after '#', or -1 when none was given. */
	public int index = -1;
	/** The text after '#', or null. */
	public String suffix;
	/** prefix:name without the index. */
	public String qualifiedName;
	/** prefix:name with "#index" when an index was given. */
	public String fullName;
}
