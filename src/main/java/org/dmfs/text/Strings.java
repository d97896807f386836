package org.dmfs.text;

/**
 * String utilities.
 */
public final class Strings
{

	/**
	 * Returns the given String or <code>null</code> if it's <code>null</code> or empty.
	 */
	public static String normalize(String string)
	{
		if (string == null || string.length() == 0)
		{
			return null;
		}
		return string;
	}
}
