package org.dmfs.dav.requests;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;
import org.dmfs.dav.CalendarEntity;
import org.dmfs.dav.DavRequest;

/**
 * A PUT request.
 */
public class PutRequest extends DavRequest
{
	public PutRequest(URI uri)
	{
		super(new HttpPut(uri));
	}


	public void setContentType(String contentType)
	{
		request.setHeader("Content-Type", contentType);
	}


	public void setEntity(CalendarEntity entity)
	{
		((HttpPut) request).setEntity(entity);
	}


	/**
	 * Sends If-None-Match: *, so nothing is overwritten.
	 */
	public void setIfNoneMatchAny()
	{
		request.setHeader("If-None-Match", "*");
	}


	/**
	 * Sends the given If-Match header.
	 */
	public void setIfMatch(String etag)
	{
		request.setHeader("If-Match", etag);
	}


	/**
	 * Sends the If-Match header in the other form: a quoted etag without its quotes, an unquoted one quoted.
	 */
	public void applyKerioWorkaround(String etag)
	{
		if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\""))
		{
			setIfMatch(etag.substring(1, etag.length() - 1));
		}
		else
		{
			setIfMatch("\"" + etag + "\"");
		}
	}


	/**
	 * Returns the ETag header as sent, or "no etag returned".
	 */
	public String getEtag()
	{
		String etag = getHeader("ETag");
		return etag == null ? "no etag returned" : etag;
	}


	/**
	 * Returns the strong form of a weak ETag header (W/"x" gives "x"), <code>null</code> if the ETag is not weak or missing.
	 */
	public String getAlternativeEtag()
	{
		String etag = getHeader("ETag");
		return etag != null && etag.startsWith("W/") ? etag.substring(2) : null;
	}
}
