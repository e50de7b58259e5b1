package GalviLin;

/**
 * A resolver that creates its cache on the first call
 * and returns the same cache afterwards.
 */
final class LazyResolver implements Factory
{
	private final Source source;

	private Cache cached;

	private final Config config;

	public LazyResolver(Source source, Config config)
	{
		this.source = source;

		this.config = config;
	}

	@Override
	public Result resolve(String url, String credential, String sourceUrl, String name) throws Exception
	{
		if( cached != null)
			return cached;

		Parser parser = new Parser();

        cached = new Cache( source, parser, null, config);

		return cached;
	}
}
