package org.dmfs.webcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.dmfs.dav.resources.AbstractCalendarResource;

/**
 * The stored state of a feed and its cache file. Each feed URL has one record in the app's shared preferences; {@link #get(Context, Uri)} reads it,
 * {@link #store(Context)} writes it.
 */
public class WebCalResource extends AbstractCalendarResource
{
	private final static String PREFERENCES = "org.dmfs.webcal.WebCalResource";

	private final String url;

	private final File cacheFile;

	private long lastDownload;

	private long lastModified;

	private long lastCheck;

	private String remoteEtag;

	private String cacheEtag;

	private long expires;

	private String name;

	private int color;


	private WebCalResource(Context context, String url)
	{
		this.url = url;
		// the cache file is named by a digest of the URL
		cacheFile = new File(context.getCacheDir(), "webcal-" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".ics");

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		lastDownload = preferences.getLong(key("lastDownload"), -1);
		lastModified = preferences.getLong(key("lastModified"), -1);
		lastCheck = preferences.getLong(key("lastCheck"), -1);
		remoteEtag = preferences.getString(key("remoteEtag"), null);
		cacheEtag = preferences.getString(key("cacheEtag"), null);
		expires = preferences.getLong(key("expires"), -1);
		name = preferences.getString(key("name"), null);
		color = preferences.getInt(key("color"), 0);
	}


	/**
	 * Returns the stored record of the given feed, a new one if none was stored.
	 */
	public static WebCalResource get(Context context, Uri uri)
	{
		return new WebCalResource(context, uri.toString());
	}


	/**
	 * Stores this record.
	 */
	public void store(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putLong(key("lastDownload"), lastDownload);
		editor.putLong(key("lastModified"), lastModified);
		editor.putLong(key("lastCheck"), lastCheck);
		editor.putString(key("remoteEtag"), remoteEtag);
		editor.putString(key("cacheEtag"), cacheEtag);
		editor.putLong(key("expires"), expires);
		editor.putString(key("name"), name);
		editor.putInt(key("color"), color);
		editor.commit();
	}


	private String key(String field)
	{
		return field + ":" + url;
	}


	/**
	 * Returns whether the cache file has to be downloaded again: when it never was (or a reset was requested), when the remote copy changed or when it
	 * expired.
	 */
	public boolean needsRefresh()
	{
		if (lastDownload <= 0)
		{
			return true;
		}
		if (remoteEtag != null && !remoteEtag.equals(cacheEtag))
		{
			return true;
		}
		if (lastModified > lastDownload)
		{
			return true;
		}
		return expires > 0 && expires < System.currentTimeMillis();
	}


	public File getCacheFile()
	{
		return cacheFile;
	}


	@Override
	public String getDisplayName()
	{
		return name;
	}


	@Override
	public int getColor()
	{
		return color;
	}


	public long getLastDownload()
	{
		return lastDownload;
	}


	public void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}


	public long getLastModified()
	{
		return lastModified;
	}


	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}


	public long getLastCheck()
	{
		return lastCheck;
	}


	public void setLastCheck(long lastCheck)
	{
		this.lastCheck = lastCheck;
	}


	public void setRemoteEtag(String remoteEtag)
	{
		this.remoteEtag = remoteEtag;
	}


	public String getCacheEtag()
	{
		return cacheEtag;
	}


	public void setCacheEtag(String cacheEtag)
	{
		this.cacheEtag = cacheEtag;
	}


	public void setExpires(long expires)
	{
		this.expires = expires;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public void setColor(int color)
	{
		this.color = color;
	}
}
