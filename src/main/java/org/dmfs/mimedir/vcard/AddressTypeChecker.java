package org.dmfs.mimedir.vcard;

/**
 * TYPE values of ADR (RFC 2426 3.2.1).
 */
public class AddressTypeChecker implements TypeChecker
{
	private static final String[] TYPES = { "DOM", "INTL", "POSTAL", "PARCEL", "HOME", "WORK", "PREF" };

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
