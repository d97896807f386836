package org.dmfs.android.webcalreader.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory to create URIs based on a common authority.
 * 
 * 
 */
public class UriFactory
{
	private final Map<String, Uri> uris = new HashMap<String, Uri>();
	public final String authority;


	UriFactory(String authority)
	{
		this.authority = authority;
		uris.put(null, Uri.parse("content://" + authority));
	}


	/**
	 * Add the given path to the URI factory.
	 * 
	 * @param path
	 */
	void addPath(String path)
	{
		uris.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	/**
	 * Get the URI for a specific path.
	 * 
	 * @param path
	 * @return
	 */
	public Uri getUri(String path)
	{
		return uris.get(path);
	}
}
