package org.dmfs.mimedir.vcard;

/**
 * TYPE values of IMPP and the X- messenger properties.
 */
public class ImTypeChecker implements TypeChecker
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
