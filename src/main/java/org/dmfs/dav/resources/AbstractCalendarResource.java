package org.dmfs.dav.resources;

/**
 * A calendar on a server.
 */
public abstract class AbstractCalendarResource
{
	public abstract String getDisplayName();


	public abstract int getColor();
}
