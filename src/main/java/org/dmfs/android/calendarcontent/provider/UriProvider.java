/*
 * Stores one content URI per path under a single authority. The null key maps to the bare
 * authority URI, and getUri returns null for any unregistered path.
 */
package org.dmfs.android.calendarcontent.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UriProvider
{
	public final String authority;

	private final Map uriMap = new HashMap();


	UriProvider(String authority)
	{
		super();
		this.authority = authority;
		this.uriMap.put(null, Uri.parse("content://" + authority));

	}


	void registerPath(String path)
	{
		// Registering the same path twice replaces the earlier URI with an identical one.
		this.uriMap.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	public Uri getUri(String path)
	{
		return (Uri) uriMap.get(path);
	}
}
