package org.dmfs.mimedir.vcard;

/**
 * Checks whether a value is a valid TYPE value of a property.
 */
public interface TypeChecker
{
	boolean check(String type);
}
