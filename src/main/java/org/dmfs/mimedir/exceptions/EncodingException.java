/*
 * Checked exception with only a message; TextEntity catches it from content.init() and prints it.
 */
package org.dmfs.mimedir.exceptions;

public class EncodingException extends Exception
{
	public EncodingException(String message)
	{
		super(message);
	}
}
