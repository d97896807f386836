package org.dmfs.mimedir.vcard;

/**
 * TYPE values of URL: RFC 2426 defines none, the common ones are accepted.
 */
public class UrlTypeChecker extends ListTypeChecker
{
	public UrlTypeChecker()
	{
		super("HOME", "WORK", "PREF");
	}
}
