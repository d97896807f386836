package org.dmfs.dav.exceptions;

/**
 * The server asked for authentication (status 401).
 */
public class DavAuthenticationException extends DavException
{
	public DavAuthenticationException(String message)
	{
		super(message);
	}
}
