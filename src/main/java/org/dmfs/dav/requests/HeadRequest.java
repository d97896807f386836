package org.dmfs.dav.requests;

import java.net.URI;
import java.util.Date;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.message.BasicHeaderValueParser;
import org.dmfs.dav.DavRequest;

/**
 * A HEAD request.
 */
public class HeadRequest extends DavRequest
{
	public HeadRequest(URI uri)
	{
		super(new HttpHead(uri));
	}


	/**
	 * Returns the Content-Type header or <code>null</code>.
	 */
	public String getContentType()
	{
		return getHeader("Content-Type");
	}


	/**
	 * Returns the ETag header as sent, or "---no etag returned on HEAD---".
	 */
	public String getEtag()
	{
		String etag = getHeader("ETag");
		return etag == null ? "---no etag returned on HEAD---" : etag;
	}


	/**
	 * Returns the Last-Modified header in milliseconds, -1 if there is none or it can't be parsed.
	 */
	public long getLastModified()
	{
		String lastModified = getHeader("Last-Modified");
		Date date = lastModified == null ? null : DateUtils.parseDate(lastModified);
		return date == null ? -1 : date.getTime();
	}


	/**
	 * Returns the filename of the Content-Disposition header or <code>null</code>.
	 */
	public String getFilename()
	{
		String disposition = getHeader("Content-Disposition");
		if (disposition == null)
		{
			return null;
		}
		HeaderElement[] elements = BasicHeaderValueParser.parseElements(disposition, null);
		for (int i = 0; i < elements.length; ++i)
		{
			NameValuePair filename = elements[i].getParameterByName("filename");
			if (filename != null)
			{
				return filename.getValue();
			}
		}
		return null;
	}
}
