package org.dmfs.mimedir.vcard;

/**
 * TYPE values of IMPP and the X- messenger properties.
 */
public class ImTypeChecker extends ListTypeChecker
{
	public ImTypeChecker()
	{
		super("HOME", "WORK", "PREF");
	}
}
