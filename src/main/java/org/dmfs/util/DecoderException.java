package org.dmfs.util;

/**
 * Thrown when encoded data (BASE64, QUOTED-PRINTABLE) can not be decoded.
 */
public class DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DecoderException(String message)
	{
		super(message);
	}
}
