package org.dmfs.dav;

/**
 * The media type of a Content-Type header.
 */
public class ContentType
{
	/**
	 * The type/subtype without parameters, <code>null</code> for a <code>null</code> header.
	 */
	public final String mimeType;


	public ContentType(String header)
	{
		if (header == null)
		{
			mimeType = null;
		}
		else
		{
			int semicolon = header.indexOf(';');
			mimeType = (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
		}
	}
}
