package org.dmfs.dav.exceptions;

/**
 * Base of the errors of a DAV request.
 */
public class DavException extends Exception
{
	public DavException(String message)
	{
		super(message);
	}
}
