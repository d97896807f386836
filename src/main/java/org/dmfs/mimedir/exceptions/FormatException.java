/*
 * Checked exception with only a message; MimeDirObject.parse throws it for a missing BEGIN line or
 * an unregistered component name.
 */
package org.dmfs.mimedir.exceptions;

public class FormatException extends Exception
{
	public FormatException(String message)
	{
		super(message);
	}
}
