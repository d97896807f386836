package org.dmfs.android.calendarcontent.license;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher
{
	/**
	 * Loads the given URL with a GET request. Returns an UNCHANGED result on 304 and an OK result with the whole response body as name and the ETag as digest
	 * on 2xx. Returns null on any other status and on any IOException. etag and headers may be null.
	 */
	public static SyncResult fetch(String uri, String etag, String authorization, Header... headers)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(120000);
			connection.setInstanceFollowRedirects(false);

			if (etag != null)
			{
				connection.addRequestProperty("If-None-Match", etag);
			}

			HttpPoster.addHeaders(connection, authorization, headers);

			connection.connect();

			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				return new SyncResult(null, null, SyncResult.Status.UNCHANGED);
			}
			if (status < 200 || status > 299)
			{
				return null;
			}

			StringBuilder sb = new StringBuilder(65536);

			InputStream is = connection.getInputStream();
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int c;
			char[] buffer = new char[0x20000];
			while ((c = reader.read(buffer)) != -1)
			{
				sb.append(buffer, 0, c);
			}
			reader.close();

			return new SyncResult(sb.toString(), connection.getHeaderField("ETag"), SyncResult.Status.OK);
		}
		catch (IOException e)
		{
			Log.d("HttpFetcher", "IO Exception Occurred", e);
		}
		return null;
	}

	public static class Header extends HttpPoster.Header
	{
		public Header(String name, String value)
		{
			super(name, value);
		}
	}

}
