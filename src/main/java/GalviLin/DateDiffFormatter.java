package GalviLin;

/**
 * The datediff formatter: the attribute's date less a given date (now by default), in the interval given.
 */
public class DateDiffFormatter extends FormatterBase implements AttributeFormatter
{

	/**
	 * The formatter's info block.
	 *
	 * @return
	 */
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | " + TextHelper.nameOf(this) + "([interval]"
		      + "[, value][, inputformat])]'" + " desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>"
		      + "<ns prefix='Date'           name='http://www.formatters.example/formatters/date' />"

		      + "<input name='interval' desc='The optional interval you want the result in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>"
		      + "<input name='value' desc='The optional string representation of the date to compare with attribute value. Default is now.'/>"
		      + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
		      + "<output desc='The difference between the two dates.'/>"
		      + "</rsb:info>";
	}

	/**
	 * The difference in whole intervals (minutes by default) between the value and the date given.
	 *
	 * @param value
	 * @param params
	 * @return
	 */
	@Override
	public String format(String value, String[] params) throws RenderException
	{
		try
		{
			String name = "Minute";
			int unit = -1;
			String format = null;
			DateValue date2 = DateValue.now();

			if (params != null)
			{
				if (params.length > 0)
				{
					// An empty or missing interval means Minute.
					name = TextHelper.defaultIfEmpty(params[0], "Minute");
				}
				// The format is read before the date parameter because parsing that date needs it.
				if (params.length > 2)
				{
					format = params[2];
				}
				if (params.length > 1)
				{
					date2 = DateValue.parse(params[1], format);
				}
			}
			// Matching is case-insensitive. An unrecognized name leaves unit at -1, which is passed
			// to difference as it is.
			name = name.toLowerCase();
			if (name.equals("day"))
			{
				unit = 0;
			}
			else if (name.equals("hour"))
			{
				unit = 1;
			}
			else if (name.equals("minute"))
			{
				unit = 2;
			}
			else if (name.equals("second"))
			{
				unit = 3;
			}
			else if (name.equals("millisecond"))
			{
				unit = 4;
			}

			// The attribute value is converted with now given as the fallback date.
			return TextHelper.formatNumber(TextHelper.toDate(value, DateValue.now(), format).difference(date2, unit));

		}
		catch (Exception exc)
		{
			// Any failure, including an unparsable date, is rethrown as a RenderException named
			// after this formatter.
			throw new RenderException(TextHelper.nameOf(this), CodedException.messageOf(exc));
		}
	}

}
