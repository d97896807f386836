package org.dmfs.mimedir.vcard;

/**
 * TYPE values of TEL (RFC 2426 3.3.1).
 */
public class TelTypeChecker implements TypeChecker
{
	private static final String[] TYPES = { "HOME", "MSG", "WORK", "PREF", "VOICE", "FAX", "CELL", "VIDEO", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "PCS" };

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
