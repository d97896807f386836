package org.dmfs.parser;

/**
 * Thrown when the input can not be parsed.
 */
public class ParserException extends Exception
{
	public ParserException(String message)
	{
		super(message);
	}
}
