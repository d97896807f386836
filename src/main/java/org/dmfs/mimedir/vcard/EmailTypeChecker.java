package org.dmfs.mimedir.vcard;

/**
 * TYPE values of EMAIL (RFC 2426 3.3.2).
 */
public class EmailTypeChecker implements TypeChecker
{
	private static final String[] TYPES = { "INTERNET", "X400", "PREF" };

	@Override
	public boolean check(String type)
	{
		for (String t : TYPES)
		{
			if (t.equalsIgnoreCase(type))
			{
				return true;
			}
		}
		return false;
	}
}
