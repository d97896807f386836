package org.dmfs.dav.exceptions;

/**
 * A violation of the DAV protocol.
 */
public class DavProtocolException extends DavException
{
	public DavProtocolException(String message)
	{
		super(message);
	}
}
