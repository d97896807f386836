/*
 * Carries the failing status in statusCode, with a message built from method, status and body.
 */
package org.dmfs.dav.exceptions;

/**
 * A request failed with an unexpected HTTP status.
 */
public class HttpStatusException extends DavException
{
	public final int statusCode;


	public HttpStatusException(int statusCode, String method, String body)
	{
		this(statusCode, method + " failed with status " + statusCode + ": " + body);
	}


	/**
	 * Lets subclasses such as NotFoundException give their own message.
	 */
	protected HttpStatusException(int statusCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
	}
}
