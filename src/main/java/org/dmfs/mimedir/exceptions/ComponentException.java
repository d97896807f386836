/*
 * Checked exception that carries only a message, about a component.
 */
package org.dmfs.mimedir.exceptions;

public class ComponentException extends Exception
{
	public ComponentException(String message)
	{
		super(message);
	}
}
