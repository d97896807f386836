package org.dmfs.mimedir.vcard;

/**
 * TYPE values of ADR (RFC 2426 3.2.1).
 */
public class AddressTypeChecker extends ListTypeChecker
{
	public AddressTypeChecker()
	{
		super("DOM", "INTL", "POSTAL", "PARCEL", "HOME", "WORK", "PREF");
	}
}
