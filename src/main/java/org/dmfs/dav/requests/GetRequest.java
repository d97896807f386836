package org.dmfs.dav.requests;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.dmfs.dav.DavRequest;

/**
 * A GET request. After a successful execution the body is left open for reading.
 */
public class GetRequest extends DavRequest
{
	public GetRequest(URI uri)
	{
		super(new HttpGet(uri));
	}


	/**
	 * Sends the given If-None-Match header.
	 */
	public void setIfNoneMatch(String etag)
	{
		request.setHeader("If-None-Match", etag);
	}


	/**
	 * Returns the body of the response. The caller closes it.
	 */
	public InputStream getContent() throws IOException
	{
		return getEntity().getContent();
	}


	/**
	 * Returns the Expires header in milliseconds, -1 if there is none or it can't be parsed.
	 */
	public long getExpires()
	{
		String expires = getHeader("Expires");
		Date date = expires == null ? null : DateUtils.parseDate(expires);
		return date == null ? -1 : date.getTime();
	}


	/**
	 * Returns the ETag header as sent, or "---no etag returned on GET---".
	 */
	public String getEtag()
	{
		String etag = getHeader("ETag");
		return etag == null ? "---no etag returned on GET---" : etag;
	}
}
