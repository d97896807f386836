package org.dmfs.mimedir.vcard;

/**
 * TYPE values of EMAIL (RFC 2426 3.3.2).
 */
public class EmailTypeChecker extends ListTypeChecker
{
	public EmailTypeChecker()
	{
		super("INTERNET", "X400", "PREF");
	}
}
