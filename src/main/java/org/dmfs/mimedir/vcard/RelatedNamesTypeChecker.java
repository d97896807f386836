package org.dmfs.mimedir.vcard;

/**
 * TYPE values of X-ABRELATEDNAMES (the relations).
 */
public class RelatedNamesTypeChecker extends ListTypeChecker
{
	public RelatedNamesTypeChecker()
	{
		super("SPOUSE", "PARTNER", "PARENT", "CHILD", "SIBLING", "FRIEND", "PREF");
	}
}
