/*
 * Normalizes each query request using options read from the global settings, then passes it to the
 * next filter in the chain if there is one, or returns it.
 */
package GalviLin;

final class NormalizingFilter extends QueryFilter
{
	public NormalizingFilter(QueryFilter innerHandler)
	{
		super(innerHandler);

	}

	@Override
	public SqlQuery applyNormalization(SqlQuery request)
	{
		// A missing setting becomes an empty array before parsing, and normalization is skipped
		// when parse returns null.
		NormalizationSettings opts = NormalizationSettings.parse(GlobalSettings.current.getStrings(ConnectionProperty.NormalizationOptions, new String[]{}));
		if(opts != null)
		{
			try
			{
				request.normalize(opts, null);
			}
			catch (Exception e)
			{
				// A normalization failure is only logged, at level 2, and the request still
				// continues down the chain.
				if(logger != null)
				{
					logger.log(2, name, CodedException.messageOf(e));
				}
			}
		}

		if(next != null)
		{
			return next.applyNormalization(request);
		}
		return request;

	}
}
