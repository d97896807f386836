package org.dmfs.dav;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A request that a {@link DavClient} executes. It keeps the response of its last execution.
 */
public abstract class DavRequest
{
	protected final HttpRequestBase request;

	private CloseableHttpResponse response;

	private HttpEntity entity;

	private int status = -1;


	protected DavRequest(HttpRequestBase request)
	{
		this.request = request;
	}


	/**
	 * Returns the status code of the response, -1 before a response was received.
	 */
	public int getStatus()
	{
		return status;
	}


	/**
	 * Returns the entity of the response, empty if the response has none.
	 */
	public HttpEntity getEntity()
	{
		return entity;
	}


	/**
	 * Returns the value of the first response header of the given name or <code>null</code>.
	 */
	protected String getHeader(String name)
	{
		if (response == null)
		{
			return null;
		}
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}


	/**
	 * Takes the response. The body of a successful GET stays open for reading, any other body is read into memory and the response is closed.
	 */
	void setResponse(CloseableHttpResponse response) throws IOException
	{
		this.response = response;
		status = response.getStatusLine().getStatusCode();
		entity = response.getEntity();
		if (status / 100 != 2 || !(request instanceof HttpGet) || entity == null)
		{
			entity = entity == null ? new ByteArrayEntity(new byte[0]) : new BufferedHttpEntity(entity);
			response.close();
		}
	}


	/**
	 * Closes the response of the last execution.
	 */
	void release() throws IOException
	{
		if (response != null)
		{
			response.close();
			response = null;
			entity = null;
			status = -1;
		}
	}
}
