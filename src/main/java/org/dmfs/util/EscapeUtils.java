package org.dmfs.util;

public final class EscapeUtils
{
	private EscapeUtils()
	{
	}

	/**
	 * Puts escape before each occurrence of a character of chars, in a single pass, so an escape
	 * character that is itself in the set is escaped exactly once: "A;B" becomes "A\;B", "\" becomes
	 * "\\".
	 */
	public static String escape(String value, char escape, char[] chars)
	{
		StringBuilder result = null;
		int len = value.length();
		for (int i = 0; i < len; ++i)
		{
			char c = value.charAt(i);
			boolean hit = false;
			for (char s : chars)
			{
				if (s == c)
				{
					hit = true;
					break;
				}
			}
			if (hit && result == null)
			{
				result = new StringBuilder(len + 8);
				result.append(value, 0, i);
			}
			if (result != null)
			{
				if (hit)
				{
					result.append(escape);
				}
				result.append(c);
			}
		}
		return result == null ? value : result.toString();
	}
}
