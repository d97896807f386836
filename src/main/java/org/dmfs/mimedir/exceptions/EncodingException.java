package org.dmfs.mimedir.exceptions;

public class EncodingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncodingException(String message)
	{
		super(message);
	}
}
