/*
 * Sends a POST with a string body and optional headers through HttpURLConnection, then reads the
 * whole response body into a SyncResult with status OK and no digest. An IOException during
 * connect, write or read is logged, and the method returns null instead of throwing.
 */
package org.dmfs.android.calendarcontent.license;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster
{
	public static SyncResult post(String uri, String postParams, String authorization, Header... headers)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connect waits at most 5 seconds and each read at most 120 seconds; redirects are not
			// followed.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(120000);
			connection.setInstanceFollowRedirects(false);

			// Headers must be added before connect(), because request properties cannot change
			// once connected.
			addHeaders(connection, authorization, headers);

			connection.connect();

			// The body is written in the platform default charset.
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(postParams);
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				// the request went out incomplete, its response is not read
				e.printStackTrace();
				return null;
			}

			StringBuilder sb = new StringBuilder(65536);

			// For an error status code, getInputStream throws IOException, which ends in the catch
			// below and a null result.
			InputStream is = connection.getInputStream();
			InputStreamReader reader = new InputStreamReader(is);
			int c;
			char[] buffer = new char[0x20000];
			while ((c = reader.read(buffer)) != -1)
			{
				sb.append(buffer, 0, c);
			}

			String data = sb.toString();

			System.out.println(data);

			// The response text is stored as the name of the result, and the digest is null.
			return new SyncResult(data, null, SyncResult.Status.OK);
		}

		catch (IOException e)
		{
			Log.d("HttpsPost", "IO Exception Occurred", e);
		}
		return null;
	}


	/**
	 * Adds the Authorization header, unless authorization is null, and the given headers, unless null, to the request.
	 */
	static void addHeaders(HttpURLConnection connection, String authorization, Header[] headers)
	{
		if (authorization != null)
		{
			connection.addRequestProperty("Authorization", authorization);
		}

		if (headers != null)
		{
			for (Header header : headers)
			{
				connection.addRequestProperty(header.name, header.value);
			}
		}
	}

	/**
	 * Name and value of one extra request header; addRequestProperty adds rather than replaces, so
	 * a repeated name sends several values.
	 */
	public static class Header
	{
		final String name;
		final String value;


		public Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

}
