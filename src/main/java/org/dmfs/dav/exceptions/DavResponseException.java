/*
 * Protocol error blamed on the response; catchable as DavProtocolException or DavException.
 */
package org.dmfs.dav.exceptions;

/**
 * A faulty response.
 */
public class DavResponseException extends DavProtocolException
{
	public DavResponseException(String message)
	{
		super(message);
	}
}
