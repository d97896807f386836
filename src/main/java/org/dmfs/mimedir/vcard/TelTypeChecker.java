/*
 * Accepts, case-insensitively through ListTypeChecker, any of the fourteen TEL TYPE values listed
 * below.
 */
package org.dmfs.mimedir.vcard;

/**
 * TYPE values of TEL (RFC 2426 3.3.1).
 */
public class TelTypeChecker extends ListTypeChecker
{
	public TelTypeChecker()
	{
		super("HOME", "MSG", "WORK", "PREF", "VOICE", "FAX", "CELL", "VIDEO", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "PCS");
	}
}
