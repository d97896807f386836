package org.dmfs.mimedir.vcard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats vCard dates.
 */
public final class DateFormatter
{
	private DateFormatter()
	{
	}

	/**
	 * Returns the date in the default time zone as "yyyy-MM-dd".
	 */
	public static String format(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
