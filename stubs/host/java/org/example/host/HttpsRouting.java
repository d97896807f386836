/*
 * STAND-IN, not part of the app: routes the https URLs that the app's code and resources name (the catalog,
 * analytics, sales and push APIs) to the stand-in ApiServer on 127.0.0.1, as the network of this host. It installs a
 * URL.setURLStreamHandlerFactory once per JVM; the target lives in a system property, so it survives Robolectric's
 * class loaders.
 */
package org.example.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRouting
{
	private static final String TARGET = "stand-in.https.target";


	/**
	 * Sends every later https request to the given server, e.g. "http://127.0.0.1:8080".
	 */
	public static void routeTo(String server)
	{
		System.setProperty(TARGET, server);
		try
		{
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
		}
		catch (Error alreadySet)
		{
			// installed by an earlier run in this JVM, it reads the same property
		}
	}

	private static final class Handler extends URLStreamHandler
	{
		@Override
		protected URLConnection openConnection(URL url) throws IOException
		{
			String target = System.getProperty(TARGET);
			if (target == null)
			{
				throw new IOException("no network in this host for " + url);
			}
			return new URL(target + url.getFile()).openConnection();
		}
	}
}
