package GalviLin;

/**
 * A resolver that creates its cache on the first call
 * and returns the same cache afterwards.
 */
final class LazyResolver implements Factory
{
	private final LibraryRegistry source;

	private Cache cached;

	public LazyResolver(LibraryRegistry source)
	{
		this.source = source;
	}

	@Override
	public LibraryRegistry resolve(String url, String credential, String sourceUrl, String name) throws Exception
	{
		if( cached != null)
			return cached;

        cached = new Cache( source);

		return cached;
	}
}
