/*
 * Checked exception that carries only a message, about a property.
 */
package org.dmfs.mimedir.exceptions;

public class PropertyException extends Exception
{
	public PropertyException(String message)
	{
		super(message);
	}
}
