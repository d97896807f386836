package org.dmfs.mimedir.exceptions;

public class ParameterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParameterException(String message)
	{
		super(message);
	}
}
