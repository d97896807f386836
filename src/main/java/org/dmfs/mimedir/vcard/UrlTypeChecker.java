package org.dmfs.mimedir.vcard;

/**
 * TYPE values of URL: RFC 2426 defines none, the common ones are accepted.
 */
public class UrlTypeChecker implements TypeChecker
{
	private static final String[] TYPES = { "HOME", "WORK", "PREF" };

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
