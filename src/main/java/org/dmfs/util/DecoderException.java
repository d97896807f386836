package org.dmfs.util;

/**
 * Thrown when encoded data (BASE64, QUOTED-PRINTABLE) can not be decoded.
 */
public class DecoderException extends Exception
{
	public DecoderException(String message)
	{
		super(message);
	}
}
