package org.dmfs.http;

/**
 * ETag utilities.
 */
public final class EtagUtils
{

	/**
	 * Returns the given ETag without a weak prefix "W/" and without its surrounding double quotes. <code>null</code> stays <code>null</code>.
	 */
	public static String unquote(String etag)
	{
		if (etag == null)
		{
			return null;
		}
		if (etag.startsWith("W/"))
		{
			etag = etag.substring(2);
		}
		if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\""))
		{
			etag = etag.substring(1, etag.length() - 1);
		}
		return etag;
	}
}
