package org.dmfs.mimedir.vcard;

/**
 * Accepts the TYPE values of a list, case-insensitively.
 */
abstract class ListTypeChecker implements TypeChecker
{
	private final String[] types;

	ListTypeChecker(String... types)
	{
		this.types = types;
	}

	@Override
	public boolean check(String type)
	{
		for (String t : types)
		{
			if (t.equalsIgnoreCase(type))
			{
				return true;
			}
		}
		return false;
	}
}
