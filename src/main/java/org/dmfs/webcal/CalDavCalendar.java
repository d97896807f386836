package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.CalendarEntity;
import org.dmfs.dav.ContentType;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavProtocolException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.HeadRequest;
import org.dmfs.dav.requests.PutRequest;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.indexer.IndexResult;
import org.dmfs.indexer.StreamIndexer;
import org.dmfs.indexer.filter.FilterMatch;
import org.dmfs.indexer.filter.PropertyFilter;
import org.dmfs.indexer.filter.hash.HashFilter;
import org.dmfs.indexer.filter.hash.LineSelector;
import org.dmfs.indexer.filter.value.PrefixFilter;
import org.dmfs.indexer.io.RangeInputStream;
import org.dmfs.indexer.object.IndexedObject;
import org.dmfs.indexer.object.splitter.DelimitedSplitter;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.MimeDirInputStream;
import org.dmfs.mimedir.MimeDirObject;
import org.dmfs.mimedir.MimeDirReader;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.parser.ParserException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.SyncStateException;

public class CalDavCalendar extends DavClient {

	/**
	 * The names of folders below the server's DNS root that will be used to detect CALDAV-Urls. <br/>
	 */
	protected static final String[] davPathCandidates = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/",
		"/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };

	/**
	 * a set to hold the set of discoverd Vevent hrefs.
	 */
	private Set eventKeys = new HashSet();

	/**
	 * a set to hold the set of discoverd Vtodo hrefs.
	 */
	private Set todoKeys = new HashSet();

	/**
	 * a set to hold the set of discoverd hrefs.
	 */
	private Set knownHrefs = new HashSet();

	/**
	 * a map to know href - volatileProperties relations
	 */
	private Map volatileByKey = new HashMap();

	private Map pendingEntries = new HashMap();

	private Map pendingKeys = new HashMap();

	/**
	 * Hashes the lines of an object, ignoring empty lines and the DTSTAMP, LAST-MODIFIED, CREATED and SEQUENCE properties.
	 */
	private static PropertyFilter ignoredPropertyFilter;

	static
	{
		try
		{
			ignoredPropertyFilter = new HashFilter(new LineSelector() {
				@Override
				public boolean matches(String value)
				{
					if (TextUtils.isEmpty(value))
					{
						return true;
					}

					// Only all-uppercase or all-lowercase prefixes are ignored; mixed case such as
					// "Dtstamp" is hashed.
					if (value.startsWith("DTSTAMP") || value.startsWith("LAST-MODIFIED") || value.startsWith("CREATED") || value.startsWith("SEQUENCE"))
					{
						return true;
					}
					else if (value.startsWith("dtstamp") || value.startsWith("last-modified") || value.startsWith("created")
						|| value.startsWith("sequence"))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});
		}
		catch (NoSuchAlgorithmException e)
		{
			ignoredPropertyFilter = null;
			e.printStackTrace();
		}
	}

	/**
	 * Compared by reference in indexFeed() and readCalendar().
	 */
	private static final PropertyFilter uidFilter = new PrefixFilter("UID:");

	/**
	 * The last HEAD request.
	 */
	private HeadRequest headRequest;

	/**
	 * the parser instance that is used internally
	 */
	private MimeDirReader parser = null;

	private Time modifiedTime;

	private Time cachedTime;

	private boolean resetRequested = false;

	private IndexResult parsedRoot = null;

	/**
	 * The local calendar resource
	 */
	private WebCalResource resource;

	private boolean upToDate = true;

	private boolean dummyEtagUsed = false;

	private final Context context;

	/**
	 * An {@link InputStream} that copies everything it reads to an {@link OutputStream}. At the end of the source it stores the etag of the download as
	 * the etag of the cache.
	 */
	private class TeeInputStream extends InputStream {
		private final InputStream source;
		private final OutputStream sink;
		private final String etag;


		public TeeInputStream(InputStream in, OutputStream out, String etag)
		{
			source = in;
			sink = out;
			this.etag = etag;
		}


		private void finish()
		{
			if (!"---no etag returned on GET---".equals(etag))
			{
				// we got a proper etag
				resource.setCacheEtag(etag);
				resource.store(context);
			}
		}


		/**
		 * This goes through the three-argument read so bulk reads are copied too.
		 */
		@Override
		public int read(byte[] buffer) throws IOException
		{
			return read(buffer, 0, buffer.length);
		}


		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
		{
			int readBytes = source.read(buffer, byteOffset, byteCount);
			// End of stream (-1) and zero-length reads write nothing to the sink.
			if (readBytes > 0)
			{
				sink.write(buffer, byteOffset, readBytes);
			}
			else if (readBytes < 0)
			{
				finish();
			}
			return readBytes;
		}


		@Override
		public int read() throws IOException
		{
			int readByte = source.read();
			if (readByte >= 0)
			{
				sink.write(readByte);
			}
			else
			{
				finish();
			}
			return readByte;
		}


		/**
		 * Closing also closes the sink, which finishes the cache file.
		 */
		@Override
		public void close() throws IOException
		{
			source.close();
			sink.close();
		}

	}


	public CalDavCalendar(Context context, String url)
	{
		this(context, url, false);
	}


	public CalDavCalendar(Context context, String url, boolean overwriteCache)
	{
		super(url);
		uri = URI.create(url);
		setUserAgent(context, "CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");

		this.modifiedTime = null;
		this.cachedTime = null;

		this.context = context;
		resource = WebCalResource.get(context, Uri.parse(url));

		if (overwriteCache)
		{
			// reset the download time
			resource.setLastDownload(-1);
		}
	}


	/**
	 * Checks whether the content behind the URL was modified since the last sync.
	 * 
	 * @return <code>true</code> if the content was modified.
	 * @throws IOException
	 * @throws DavProtocolException
	 * @throws DavException
	 * @throws ClientProtocolException
	 */
	public boolean checkModified() throws ClientProtocolException, IOException, DavProtocolException, DavException
	{
		long now = System.currentTimeMillis();
		// Within 59 seconds of a check that found a modification time, no HEAD request is sent and
		// the content is reported as modified. The remote etag is set to the cached one, and the
		// stored modification time moves back by one millisecond.
		if (resource.getLastModified() > 0 && resource.getLastCheck() > now - 59 * 1000)
		{
			// set the last check and the last modification and we are done
			resource.setRemoteEtag(resource.getCacheEtag());
			resource.setLastModified(resource.getLastModified() - 1);
			resource.setLastCheck(now);
			resource.store(context);
			return true;
		}
		Logger.info("WebCal", "running Head request");
		headRequest = new HeadRequest(uri);

		// try to GET the resource with a HEAD request
		boolean headSuccess = execute(headRequest);
		// A stored modification time of exactly 0 also enters this branch, but the return below
		// needs a value above 0, so then only the HEAD result decides.
		if ((headSuccess && "text/calendar".equalsIgnoreCase(new ContentType(headRequest.getContentType()).mimeType)) || (resource.getLastModified() >= 0))
		{
			// head request succeeded or a last modification time is known
			Logger.debug("WebCal", "content-type " + headRequest.getContentType());
			Logger.debug("WebCal", "etag " + headRequest.getEtag());

			// get the etag if any
			String etag = headRequest.getEtag();
			if (!"---no etag returned on HEAD---".equals(etag))
			{
				// we got a proper etag
				resource.setRemoteEtag(etag);
			}

			// prevent the server from playing tricks and sending a modification date with mtime=0
			long lastModified = headRequest.getLastModified();
			// The 1000l literal keeps this in long arithmetic: 100 days is 8,640,000,000 ms, which
			// would overflow an int. Older values, including 0, leave the stored time unchanged.
			if (lastModified > now - 1000l * 60 * 60 * 24 * 100)
			{                        // ignore dates older than 100 days
				Logger.info("WebCal", "last modification: " + lastModified);
				resource.setLastModified(lastModified);

			}

			// Without an etag, a Last-Modified within the last minute is checked again. The 1100
			// ms sleep crosses a whole second, so a server that always reports the current time
			// gives a different value on the second HEAD.
			if (((etag == null) || "---no etag returned on HEAD---".equals(etag)) && (lastModified > now - 60 * 1000))
			{
				// we don't have an etag and the server(?) just set the last-modified to right now. That's suspicious.
				// just to be sure wait until the next second and try again. If last-modified changed in the meantime,
				// the server always claims that the resource was just modified.
				Logger.debug("WebCal", "last-modified just changed, checking again");
				try
				{
					Thread.sleep(1100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (execute(headRequest) && (lastModified != headRequest.getLastModified()))
				{
					Logger.info("WebCal", "ignoring last-modified, look like it's always the current time");
					// ignore last-modified header as it looks like it does not make much sense to use it
					resource.setLastModified(-1);
				}
			}

			if (resource.getLastModified() > 0)
			{
				// we have a successful head request - store the check time
				resource.setLastCheck(now);
				resource.store(context);
			}

			return (headSuccess && "text/calendar".equalsIgnoreCase(new ContentType(headRequest.getContentType()).mimeType)) || (resource.getLastModified() > 0);

		}
		else
		{
			Logger.debug("WebCal", "HEAD request failed, retrying GET request");
			// could not issue a head request retry with a get request

			InputStreamReader in = null;

			try
			{
				in = new InputStreamReader(getStream());
				// Only the first 1024 chars are inspected, but the stream is read to its end.
				// After a fresh download, getStream() returns a stream that writes everything it
				// reads to the cache file.
				char[] buffer = new char[1024];
				char[] discard = new char[32768];
				int firstBytesRead = in.read(buffer);
				while (in.read(discard) > 0)
				{
					// discard other data
				}
				if (firstBytesRead <= 0)
				{
					return false;
				}
				String first = new String(buffer, 0, firstBytesRead);
				// Locale.ENGLISH makes the upper-casing independent of the device locale.
				return first.toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");

			}
			catch (Exception e)
			{
				Logger.error("WebCal", "could not fetch data", e);

				return false;
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
		}

	}

	/**
	 * A simple pattern to match a x-calendar name.<br/>
	 */
	private static final Pattern calNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * A simple pattern to match a calendar color.<br/>
	 */
	private static final Pattern calColorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);


	public AbstractCalendarResource loadResource()
	{
		// This runs checkModified() so headRequest can supply a filename later. Errors are only
		// printed, so name and color lookup still go ahead.
		if (headRequest == null)
		{
			try
			{
				checkModified();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (DavProtocolException e)
			{
				e.printStackTrace();
			}
			catch (DavException e)
			{
				e.printStackTrace();
			}
		}
		// try to get the name of the calendar
		String name = null;
		// open stream and read the first 1k
		InputStreamReader in = null;

		try
		{
			in = new InputStreamReader(getStream());
			char[] buffer = new char[1024];
			char[] discard = new char[32768];
			int firstBytesRead = in.read(buffer);
			while (in.read(discard) > 0)
			{
				// discard data
			}
			if (firstBytesRead > 0)
			{
				String first = new String(buffer, 0, firstBytesRead);
				// Name and color are only found if they appear within the first 1024 chars read.
				// The name stops at the first CR or LF.
				Matcher m = calNamePattern.matcher(first);
				if (m.find())
				{
					// using the document name
					name = m.group(1);
					resource.setName(name);
				}

				m = calColorPattern.matcher(first);
				if (m.find())
				{
					// using the calendar color
					Integer color = parseColor(m.group(1));
					if (color != null)
					{
						resource.setColor(color.intValue());
					}
				}

			}
		}
		catch (Exception e)
		{
			// ignore
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// This fallback needs a HEAD request object. The early return in checkModified() leaves
		// headRequest null, and then no name is set here.
		if ((name == null) && (headRequest != null))
		{
			// try to get the name from the filename
			name = headRequest.getFilename();

			if (name == null)
			{
				// if the server didn't send a filename - take the filename from the URL
				String path = uri.getPath();
				// For the path "/cal/my_cal.ics" this gives "my_cal.ics", then "my_cal" below,
				// stored as "my cal". A path ending in '/' gives "", and the full path is used
				// instead.
				name = path.substring(path.lastIndexOf('/') + 1);
			}

			if (name.endsWith(".ics"))
			{
				name = name.substring(0, name.length() - 4);
			}

			// fall back to the URL path
			resource.setName(name.length() > 0 ? name.replace("_", " ") : uri.getPath());
		}

		return resource;
	}


	private Integer parseColor(String colorString)
	{
		if (colorString == null)
		{
			return null;
		}
		if (colorString.startsWith("#"))
		{
			colorString = colorString.substring(1);
		}
		try
		{
			// The value is parsed as a long so eight hex digits fit before the cast. More than 16
			// digits, or an empty string, throws NumberFormatException and gives null.
			int colorInt = (int) Long.parseLong(colorString, 16);
			int color;

			// "#3366CCFF" has eight digits: the trailing byte is dropped, giving 0xFF3366CC.
			// "#3366CC" also becomes 0xFF3366CC.
			if (colorString.length() > 6)
			{
				// drop the trailing alpha and set alpha to 0xff
				color = colorInt >> 8 & 0xffffff | 0xff000000;
			}
			else
			{
				// set alpha to 0xff
				color = colorInt | 0xff000000;
			}
			return color;
		}
		catch (NumberFormatException e)
		{
			Logger.error("WebCal", "error in color " + colorString);
		}
		return null;
	}


	public void onPreSync(String component) throws ClientProtocolException, IOException, DavProtocolException, DavException
	{
		// nothing to do
	}


	public Iterator iterateTodos()
	{

		return todoKeys.iterator();
	}


	public Iterator iterateEvents()
	{
		return eventKeys.iterator();
	}


	public Iterator iterateObjectUrls()
	{
		return knownHrefs.iterator();
	}


	/**
	 * This reads ranges from the cache file using the index built by the last indexFeed(). The
	 * cache file must still hold the content that was indexed.
	 */
	public VCalendar readCalendar(String component) throws ClientProtocolException, IOException, DavProtocolException, DavException
	{
		File file = resource.getCacheFile();
		RandomAccessFile raf = new RandomAccessFile(file, "r");

		VCalendar calendar = null;

		try
		{
			FilterMatch uid = null;
			Iterator iterator = parsedRoot.objects.iterator();
		outer: while (iterator.hasNext())
		{
			IndexedObject current = (IndexedObject) iterator.next();
			Iterator iterPropertiesInner = current.getMatches().iterator();

			while (iterPropertiesInner.hasNext())
			{
				FilterMatch property = (FilterMatch) iterPropertiesInner.next();

				// Matches are found by identity with uidFilter. The key must be built the same way
				// as the href in indexFeed().
				if ((property.getFilter() == uidFilter) && component.equals(uri.toString() + "#" + property.toString()))
				{
					// the last object with a matching UID wins
					uid = property;
					// The first UID match ends the search in this object. Later objects with the
					// same UID replace it, so the last one wins, just as volatileByKey keeps the
					// last hash.
					continue outer;
				}
			}
		}

		RangeInputStream calendarStream = new RangeInputStream((List) parsedRoot.ranges.get(uid), raf);
		try
		{
			// The indexed ranges cover only the component lines, so a VCALENDAR wrapper is added
			// to make a complete document for the parser.
			calendarStream.prepend("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());
			calendarStream.append("END:VCALENDAR\r\n".getBytes());
			// One reader is kept per instance and only gets a new input on later calls.
			if (parser == null)
			{
				parser = new MimeDirReader(calendarStream, "UTF-8", 29);
			}
			else
			{
				parser.setInput(calendarStream);
			}
			calendar = (VCalendar) MimeDirObject.parse(parser, 93);
			if (calendar == null)
			{
				return null;
			}

			calendar.setVolatileProperty(getVolatileProperty(component));
		}
		finally
		{
			calendarStream.close();
		}
	}

	catch(Exception e){
		Logger.info("WebCal"," "+e.getMessage());
		e.printStackTrace();
		return null;
	}
	
	finally{
		raf.close();
		
	}

	return calendar;
}


public void onItemsFound(List newItems)
{
	// nothing to do

}


public String getVolatileProperty(String component)
{
	return (String) volatileByKey.get(component);
}


public void sync(String lastSync, boolean lastEnabledState, boolean initial) throws ClientProtocolException, IOException, DavProtocolException, DavException, SyncException,
	SyncStateException, NotFoundException
{
	// Up to 8 attempts in total. Server errors (5xx) are retried, and the full-sync fallback also
	// uses up one attempt.
	int retries = 8;

	while (true)
	{
		try
		{
			// index the feed
			resetRequested = false;
			upToDate = false;
			// true scans VTODO components, false scans VEVENT.
			scanFeed(lastEnabledState ? "VTODO" : "VEVENT");
		}
		catch (HttpStatusException e)
		{
			// The fallback applies only when lastSync is non-empty. It sets lastSync to "", so it
			// happens at most once; a repeated 403/412/400 is then thrown.
			if (TextUtils.isEmpty(lastSync)
				|| !((e.statusCode == 403) || (e.statusCode == 412) || ((e.statusCode == 400) && uri.getHost().contains("google"))))
			{
				if ((--retries > 0) && (e.statusCode >= 500))
				{
					Logger.warn("WebCal", "Server error - retrying up to " + retries + " times");
					continue;
				}
				throw e;
			}
			Logger.info("WebCal", "sync-collection error, retrying with full sync");
			--retries;
			lastSync = "";
			continue;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new SyncException();
		}
		catch (ParserException e)
		{
			e.printStackTrace();
			throw new SyncException();
		}
		return;
	}
}


public void reset()
{
	eventKeys.clear();
	todoKeys.clear();
	knownHrefs.clear();
	resetRequested = true;
	upToDate = false;
}


public InputStream getStream() throws ClientProtocolException, IllegalStateException, ParseException, HttpStatusException, IOException, DavProtocolException,
	DavException, NotFoundException
{
	return fetchStream(false);
}


public InputStream fetchStream(boolean fromCacheIfPossible) throws ClientProtocolException, IllegalStateException, ParseException, HttpStatusException,
	IOException, DavProtocolException, DavException, NotFoundException
{

	boolean forceDownload = false;
	// If the cache file cannot be opened, forceDownload stops a conditional GET, because a 304
	// would leave nothing to read.
	if (!resource.needsRefresh())
	{
		// if the data did not change on the server-side and we have a local copy, use it
		try
		{
			return new FileInputStream(resource.getCacheFile());
		}
		catch (Exception e)
		{
			forceDownload = true;
		}
	}

	// With fromCacheIfPossible set, no network request is ever made here.
	if (fromCacheIfPossible)
	{
		// no cached copy could be used
		throw new IOException("no cached file available");
	}
	GetRequest get = new GetRequest(uri);

	// retrieve the calendar

	boolean success = false;

	// The conditional GET is sent only with a cached etag and an existing cache file, since the
	// 304 branch below reads that file.
	if ((resource.getCacheEtag() != null) && !forceDownload && resource.getCacheFile().exists())
	{
		Logger.debug("WebCal", "using if-none-match: " + resource.getCacheEtag());

		// only download if the etag has changed
		get.setIfNoneMatch(resource.getCacheEtag());
	}

	success = execute(get);

	if (success)
	{
		MimeDirInputStream in = new MimeDirInputStream(get.getContent());
		resource.setLastDownload(System.currentTimeMillis());

		// store the cache expiration time
		long expires = get.getExpires();

		if ((expires != -1) && (expires > System.currentTimeMillis()))
		{
			// we have an expiration date which is in the future
			Logger.debug("WebCal", "local copy will expire on : " + expires);
			resource.setExpires(expires);
		}

		// Opening the file below truncates the old cache at once, so no etag matches it until the
		// caller has read the returned stream to its end. It is closed only when that stream is
		// closed.
		resource.setCacheEtag(null);
		resource.store(context);

		File file = resource.getCacheFile();
		FileOutputStream out = new FileOutputStream(file);

		return new TeeInputStream(in, out, get.getEtag());
	}
	if (get.getStatus() == 304)
	{
		// the local copy is up to date, use it
		resource.setLastDownload(System.currentTimeMillis());
		resource.store(context);

		Logger.debug("WebCal", "Server retured \"not modified\" - using local copy");
		return new FileInputStream(resource.getCacheFile());
	}
	if (get.getStatus() == 404)
	{
		throw new NotFoundException("get on '" + uri + "' failed with 404 Not Found " + EntityUtils.toString(get.getEntity()));
	}
	throw new HttpStatusException(get.getStatus(), "get", EntityUtils.toString(get.getEntity()));
}


private void scanFeed(String component) throws ClientProtocolException, IOException, DavProtocolException, DavException, NotFoundException,
	NoSuchAlgorithmException, ParserException
{
	Logger.debug("WebCal", "scanning ics feed!");

	eventKeys.clear();
	todoKeys.clear();
	knownHrefs.clear();

	InputStream in = getStream();
	try
	{
		indexFeed(in, component);
	}
	finally
	{
		in.close();
	}
}


private void indexFeed(InputStream textFeed, String component) throws ParserException, IOException
{
	long start = System.currentTimeMillis();
	StreamIndexer indexer = new StreamIndexer(textFeed);

	// Two splitters cover LF and CRLF line endings. Only objects of the requested component type
	// are indexed.
	DelimitedSplitter lfSplitter = new DelimitedSplitter("BEGIN:" + component + "\n", "END:" + component + "\n", indexer, 10);
	lfSplitter.addFilter(ignoredPropertyFilter);
	lfSplitter.addFilter(uidFilter);

	indexer.addSplitter(lfSplitter);

	DelimitedSplitter crLfSplitter = new DelimitedSplitter("BEGIN:" + component + "\r\n", "END:" + component + "\r\n", indexer, 10);
	crLfSplitter.addFilter(ignoredPropertyFilter);
	crLfSplitter.addFilter(uidFilter);

	indexer.addSplitter(crLfSplitter);

	parsedRoot = indexer.index();

	int result = 0;

	for (IndexedObject current : (List<IndexedObject>) parsedRoot.objects)
	{
		FilterMatch uid = null;
		FilterMatch hash = null;
		Set<FilterMatch> properties = current.getMatches();

		for (FilterMatch property : properties)
		{
			// Filters are told apart by identity, so uidFilter and ignoredPropertyFilter must stay
			// single shared instances.
			if (property.getFilter() == uidFilter)
			{
				uid = property;
				continue;
			}
			if (property.getFilter() == ignoredPropertyFilter)
			{
				hash = property;
				continue;
			}
		}

		if (uid != null)
		{
			String href = uri.toString() + "#" + uid.toString();
			knownHrefs.add(href);
			("VTODO".equals(component) ? todoKeys : eventKeys).add(href);
			// The hash of the object's lines, minus the ignored properties, becomes the volatile
			// property. Changes to only DTSTAMP, LAST-MODIFIED, CREATED or SEQUENCE therefore
			// leave it the same. For a duplicate UID the last object's hash is kept.
			volatileByKey.put(href, hash.toString());

			result++;
		}
		else
		{
			Logger.debug(
				"WebCal",
				"no UID found in " + component + " Object from " + current.getStart() + " to " + current.getEnd() + " - ignoring");
		}
	}
	Logger.debug("WebCal", "indexed " + result + " " + component + " objects in " + (System.currentTimeMillis() - start) + " ms");
}


public String create(String href, VCalendar calendar) throws ClientProtocolException, IOException, DavProtocolException, DavException
{
	return put(href, null, calendar, true);
}


public String update(String href, String etag, VCalendar calendar) throws ClientProtocolException, IOException, DavProtocolException, DavException
{
	return put(href, etag, calendar, false);
}


public String put(String href, String etag, VCalendar calendar, boolean isNew) throws ClientProtocolException, IOException, DavProtocolException, DavException
{
	// update a single entry
	PutRequest request = new PutRequest(uri.resolve(href));
	request.setContentType("text/calendar; charset=utf-8");
	CalendarEntity data = new CalendarEntity(calendar);
	request.setEntity(data);
	// A new entry is sent with If-None-Match: *, so the PUT fails if something already exists at
	// the href. Updates must match the given etag.
	if (isNew)
	{
		// match nothing
		request.setIfNoneMatchAny();
	}
	else
	{
		// match etag
		request.setIfMatch(etag);
	}
	boolean success = execute(request);
	if (success)
	{
		final String tag = request.getEtag();
		final String alternativeTag = request.getAlternativeEtag();
		final String effectiveEtag = alternativeTag != null ? alternativeTag : tag;
		// When the server gives no usable etag, a fixed dummy is returned. dummyEtagUsed is never
		// cleared in this class.
		if (TextUtils.equals("no etag returned by david webbox", tag) || TextUtils.equals("no etag returned", tag) || TextUtils.isEmpty(tag))
		{
			// this is very unfortunate, but we need an etag and apparently the server doesn't offer one.
			// so we take the dummy it is
			dummyEtagUsed = true;
			return ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
		}
		else
		{
			return effectiveEtag;
		}
	}
	else
	{
		// Only updates are retried after 412, and only once. A failed creation goes straight to
		// logging.
		if ((request.getStatus() == 412) && !isNew)
		{
			// 412 - Precondition failed, retry with the Kerio workaround
			Logger.error("WebCal", "upload failed with error 412, triggering Kerio workaround.");

			PutRequest retryRequest = new PutRequest(uri.resolve(href));
			retryRequest.setContentType("text/calendar; charset=utf-8");
			retryRequest.setEntity(new CalendarEntity(calendar));

			retryRequest.applyKerioWorkaround(etag);

			success = execute(retryRequest);

			if (success)
			{
				// use the etag of the retry request
				final String tag = retryRequest.getEtag();
				if (TextUtils.equals("no etag returned by david webbox", tag) || TextUtils.equals("no etag returned", tag) || TextUtils.isEmpty(tag))
				{
					// this is very unfortunate, but we need an etag and apparently the server doesn't offer one.
					// so we take the dummy it is
					dummyEtagUsed = true;
					return ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				}
				else
				{
					return tag;
				}
			}
		}
		// On failure the whole calendar body is logged and null is returned.
		Logger.error("WebCal", "could not upload data:\n");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		data.writeTo(os);
		Logger.error("WebCal", os.toString());
	}
	return null;
}


public boolean usedDummyEtag()
{
	return dummyEtagUsed;
}


public String resolveUrl(String href)
{
	return uri.resolve(href).toString();
}


public boolean isReset()
{
	return resetRequested;
}

public boolean isUpToDate()
{
	return upToDate;
}

}
