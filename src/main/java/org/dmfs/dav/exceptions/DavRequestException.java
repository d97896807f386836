/*
 * Protocol error blamed on the request; catchable as DavProtocolException or DavException.
 */
package org.dmfs.dav.exceptions;

/**
 * A faulty request.
 */
public class DavRequestException extends DavProtocolException
{
	public DavRequestException(String message)
	{
		super(message);
	}
}
