/*
 * Checked exception that carries only a message, about a parameter.
 */
package org.dmfs.mimedir.exceptions;

public class ParameterException extends Exception
{
	public ParameterException(String message)
	{
		super(message);
	}
}
