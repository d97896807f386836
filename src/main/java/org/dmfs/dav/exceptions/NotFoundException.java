package org.dmfs.dav.exceptions;

/**
 * A request failed with status 404.
 */
public class NotFoundException extends HttpStatusException
{
	public NotFoundException(String message)
	{
		super(404, message);
	}
}
