package org.dmfs.mimedir.exceptions;

public class ComponentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComponentException(String message)
	{
		super(message);
	}
}
