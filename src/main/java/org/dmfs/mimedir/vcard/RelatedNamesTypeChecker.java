package org.dmfs.mimedir.vcard;

/**
 * TYPE values of X-ABRELATEDNAMES (the relations).
 */
public class RelatedNamesTypeChecker implements TypeChecker
{
	private static final String[] TYPES = { "SPOUSE", "PARTNER", "PARENT", "CHILD", "SIBLING", "FRIEND", "PREF" };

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
