/*
 * Serves two read-only queries over web calendar feeds: a per-feed list of events answered from a
 * local SQLite cache, and a one-row calendar info lookup built live from the feed. An events query
 * returns the cached rows at once. When the cache is empty or older than the requested maximum
 * age, it queues a reload on a background executor. The reload parses the feed, replaces that
 * feed's events and notifies the query URI so observers re-query. The static loadingUrls set keeps
 * at most one pending load per feed. The database handle is shared between calling threads and the
 * loader thread.
 */
package org.dmfs.android.webcalreader.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.CalendarColumns;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.EventColumns;
import org.dmfs.dav.exceptions.DavAuthenticationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavRequestException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.parser.ParserException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.MimeDirReader;
import org.dmfs.mimedir.icalendar.LongRangeTime;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.parser.ParseResult;
import org.dmfs.parser.Parser;
import org.dmfs.parser.component.Component;
import org.dmfs.parser.component.ComponentType;
import org.dmfs.parser.component.types.DelimitedComponentType;
import org.dmfs.parser.property.Property;
import org.dmfs.parser.property.PropertyType;
import org.dmfs.parser.property.types.SimplePropertyType;
import org.dmfs.webcal.CalDavCalendar;
import org.dmfs.webcal.WebCalResource;

/**
 * A provider that reads and keeps calendar feeds cached.
 * 
 * 
 */
public final class WebCalReaderProvider extends ContentProvider
{
	/**
	 * Opened once in onCreate, then used both by query callers and by loader runnables on the
	 * executor.
	 */
	private SQLiteDatabase mDatabase;
	private UriMatcher uriMatcher;
	private UriFactory mUriFactory;
	private ContentResolver mContentResolver;
	private Executor executor;
	private WebCalReaderDatabaseHelper mDbHelper;

	private final static PropertyType dtStartProperty = new SimplePropertyType("DTSTART");
	private final static PropertyType dtEndProperty = new SimplePropertyType("DTEND");
	private final static PropertyType summaryProperty = new SimplePropertyType("SUMMARY");
	private final static PropertyType descriptionProperty = new SimplePropertyType("DESCRIPTION");
	private final static PropertyType locationProperty = new SimplePropertyType("LOCATION");

	/**
	 * Holds the URLs with a load queued or running; it is static, so every provider instance in
	 * the process shares it.
	 */
	private final static Set<String> loadingUrls = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public boolean onCreate()
	{
		Logger.setLevel(Log.ERROR);

		Context context = getContext();
		mContentResolver = context.getContentResolver();

		mDbHelper = new WebCalReaderDatabaseHelper(context);
		mDatabase = mDbHelper.getWritableDatabase();

		mUriFactory = WebCalReaderContract.getUriProvider(context);

		// set up the UriMatcher
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(mUriFactory.authority, mUriFactory.getUri(WebCalReaderContract.Events.CONTENT_URI_PATH).getLastPathSegment() + "/*", 1);
		uriMatcher.addURI(mUriFactory.authority, mUriFactory.getUri(WebCalReaderContract.Calendar.CONTENT_URI_PATH).getLastPathSegment() + "/*", 2);

		// ThreadPoolExecutor starts threads beyond its one core thread only when the queue is
		// full, and this queue is unbounded, so loads run one after another in submission order.
		executor = new ThreadPoolExecutor(1, 4, 5 * 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		// register the ical classes.
		ComponentRegistry.register("VCALENDAR", VCalendar.class);

		return true;
	}


	@Override
	public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		final long now = System.currentTimeMillis();

		switch (uriMatcher.match(uri))
		{
			case 1:
				// events query
				String query_feed = uri.getLastPathSegment();
				if (query_feed.startsWith("webcal"))
				{
					query_feed = "http" + query_feed.substring(6);
				}

				// declared final because the loader runnable uses it later on
				final String feedUrl = query_feed;

				// find or create the feed id
				final long calendarId = getCalendarId(feedUrl);

				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				queryBuilder.setTables("events");
				queryBuilder.setStrict(true);
				// The caller's selection is combined with this clause, so results stay limited to
				// this feed's events.
				queryBuilder.appendWhere("calendar_id=" + calendarId);

				cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : EventColumns.DTSTART);
				int maxAge = 15 * 60 * 1000; // default
				try
				{
					// A missing or non-numeric max_age makes parseInt throw, and the empty catch
					// keeps the 900000 ms (15 minute) default; a smaller value is raised to one
					// minute, so max_age=5000 becomes 60000.
					maxAge = Math.max(Integer.parseInt(uri.getQueryParameter(WebCalReaderContract.PARAM_MAX_AGE)), 60 * 1000);
				}
				catch (Exception e)
				{
				}

				long lastUpdate = WebCalResource.get(getContext(), Uri.parse(feedUrl)).getLastDownload();
				final boolean expired = lastUpdate + maxAge < now;
				// A load starts when the data is older than maxAge, or when nothing is cached and
				// the last download is over a minute old; that guard stops a feed with no events
				// from being fetched on every query. With maxAge 900000, a download 1000000 ms ago
				// counts as expired.
				if ((cursor.getCount() == 0 && lastUpdate < now - 60000) || expired)
				{
					// The contains-then-add pair runs under the set's lock so two concurrent
					// queries cannot both queue a load for the same URL.
					synchronized (loadingUrls)
					{
						// don't start another loader task if we are loading this feed already
						if (!loadingUrls.contains(feedUrl))
						{
							loadingUrls.add(feedUrl);
							executor.execute(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										// This first pass is not forced; it returns true only when
										// fetchStream succeeded instead of falling back to the
										// cached stream.
										boolean fetchedFromServer = loadCalendar(feedUrl, calendarId, false);
										if (fetchedFromServer && expired)
										{
											// Only for expired data that was fetched successfully:
											// if events are already stored, observers are notified
											// first and the thread pauses 100 ms, then a forced
											// load follows.
											Cursor q = mDatabase.query("events",
													null,
													"calendar_id=" + calendarId,
													null,
													null,
													null,
													null);
											if (q.getCount() > 0)
											{
												// there is still outdated data, so this query needs to be re-requested
												mContentResolver.notifyChange(uri, null, false);
												Thread.sleep(100);
											}
											q.close();
											Logger.info("WebCalReaderProvider", "forcing a reload since the data came from the cache");
											loadCalendar(feedUrl, calendarId, true);
										}
										// Query registered this URI as the notification URI, so
										// observing cursors re-query and see the new rows.
										mContentResolver.notifyChange(uri, null, false);
									}
									catch (Exception e)
									{
										Logger.debug("WebCalReaderProvider", "could't load calendar data", e);
									}
									// Runs after success and after any caught exception, so a
									// failed load does not block later loads of the same URL.
									loadingUrls.remove(feedUrl);
								}
							});
						}
					}
				}
				break;

			case 2:
				// calendar query
				query_feed = uri.getLastPathSegment();
				if (query_feed.startsWith("webcal"))
				{
					query_feed = "http" + query_feed.substring(6);
				}

				// Calendar info is read live with force set; nothing from it is stored in the
				// database.
				cursor = buildFeedCursor(query_feed, true);
				break;

			default:
				throw new UnsupportedOperationException("query not allowed on " + uri);
		}
		if (cursor != null)
		{
			// Lets the loader's notifyChange calls reach the cursors returned here.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}


	private boolean loadCalendar(String feedUrl, long calendarId, boolean force) throws IllegalStateException, ParseException, DavAuthenticationException,
			DavException, DavRequestException, ClientProtocolException, DavResponseException, IOException
	{
		Logger.debug("WebCalReaderProvider", "loading calendar, forced: " + force);
		CalDavCalendar calendar = new CalDavCalendar(getContext(), feedUrl, force);
		InputStream content = null;
		boolean fetchedFromServer;
		try
		{
			// force is passed negated to fetchStream; on IOException the cached stream is used and
			// false is returned, so the caller skips its forced second load.
			content = calendar.fetchStream(!force);
			fetchedFromServer = !force;
		}
		catch (IOException e)
		{
			// fall back to the cached stream in case of error reading from the server
			content = calendar.getStream();
			fetchedFromServer = false;
		}
		try
		{
			// Errors while storing are swallowed; storeEvents deletes old rows only after parsing,
			// so a stream that fails to parse leaves the previous events in place.
			storeEvents(mDatabase, calendarId, content);
		}
		catch (Exception e)
		{
			// in case of an error don't store events this time
		}
		return fetchedFromServer;
	}


	/**
	 * Read events from the given InputStream and replace the events of the calendar in the given SQLiteDatabase with them.
	 * 
	 * @param database
	 * @param calendarId
	 * @param stream
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws ParserException
	 */
	private static void storeEvents(SQLiteDatabase database, long calendarId, InputStream stream) throws IllegalStateException, IOException,
			ParserException
	{
		// Timed events are converted into this zone; all-day events stay in the UTC they were
		// parsed in.
		final String defaultTimeZone = TimeZone.getDefault().getID();

		ContentValues values = new ContentValues(8);
		try
		{
			Parser parser = new Parser(new MimeDirReader(stream));

			// events delimited by \r\n line endings
			ComponentType vevent = new DelimitedComponentType("BEGIN:VEVENT\r\n", "END:VEVENT\r\n", parser, 10);
			vevent.addPropertyType(dtStartProperty);
			vevent.addPropertyType(dtEndProperty);
			vevent.addPropertyType(summaryProperty);
			vevent.addPropertyType(descriptionProperty);
			vevent.addPropertyType(locationProperty);

			// events delimited by plain \n line endings
			ComponentType veventLf = new DelimitedComponentType("BEGIN:VEVENT\n", "END:VEVENT\n", parser, 10);
			veventLf.addPropertyType(dtStartProperty);
			veventLf.addPropertyType(dtEndProperty);
			veventLf.addPropertyType(summaryProperty);
			veventLf.addPropertyType(descriptionProperty);
			veventLf.addPropertyType(locationProperty);

			parser.addComponentType(vevent);
			parser.addComponentType(veventLf);

			// Parsing runs before the delete below, so a parse exception leaves this calendar's
			// cached events untouched.
			ParseResult parseResult = parser.parse();

			Logger.debug("WebCalReaderProvider", "dropping events for calendar " + calendarId + " to re-add them");
			// drop all existing events first
			database.delete("events", "calendar_id=" + calendarId, null);

			// insert the found events into the table
			for (Object c : parseResult.components)
			{
				Property dtStart = null;
				Property dtEnd = null;
				Property summary = null;
				Property description = null;
				Property location = null;
				// Property types are compared by identity with the shared static instances
				// registered above; if a property repeats, the last one wins.
				for (Object p : ((Component) c).getProperties())
				{
					if (((Property) p).getType() == dtStartProperty)
					{
						dtStart = ((Property) p);
					}
					else if (((Property) p).getType() == dtEndProperty)
					{
						dtEnd = ((Property) p);
					}
					else if (((Property) p).getType() == summaryProperty)
					{
						summary = ((Property) p);
					}
					else if (((Property) p).getType() == descriptionProperty)
					{
						description = ((Property) p);
					}
					else if (((Property) p).getType() == locationProperty)
					{
						location = ((Property) p);
					}
				}

				// The value after the first colon is parsed with UTC as the default zone;
				// Time.parse sets allDay for a date-only value, and that time is not switched.
				Time startTime = new LongRangeTime("UTC");
				startTime.parse(stripPropertyName(dtStart.toString()));
				if (!startTime.allDay)
				{
					startTime.switchTimezone(defaultTimeZone);
				}

				Time endTime = null;
				if (dtEnd != null)
				{
					endTime = new LongRangeTime("UTC");
					endTime.parse(stripPropertyName(dtEnd.toString()));
					if (!endTime.allDay)
					{
						endTime.switchTimezone(defaultTimeZone);
					}
				}

				// if the start time is equal to the end time and it's an all-day event then the event ends at the next day
				if (endTime != null && startTime.toMillis(false) == endTime.toMillis(false) && startTime.allDay)
				{
					// add one day
					endTime.monthDay += 1;
					endTime.normalize(true);
				}

				values.clear();
				values.put("calendar_id", calendarId);
				values.put(EventColumns.DESCRIPTION, description != null ? unescapeText(stripPropertyName(description.toString())) : null);
				values.put(EventColumns.TITLE, summary != null ? unescapeText(stripPropertyName(summary.toString())) : null);
				values.put(EventColumns.LOCATION, location != null ? unescapeText(stripPropertyName(location.toString())) : null);
				// DTEND is optional and stored as NULL when absent; the timezone column takes
				// startTime's zone, which is the device default for timed events.
				values.put(EventColumns.DTEND, endTime == null ? null : endTime.toMillis(false));
				values.put(EventColumns.DTSTART, startTime.toMillis(false));
				values.put(EventColumns.IS_ALLDAY, startTime.allDay ? 1 : 0);
				values.put(EventColumns.TIMZONE, startTime.timezone);
				database.insert("events", null, values);
			}
		}
		finally
		{
			// on success or error, the input stream must be closed!
			if (stream != null)
			{
				stream.close();
			}
		}
	}


	/**
	 * Unescapes some characters in the string. Currently the following characters are supported: "\," and "\n".
	 * 
	 * @param text
	 *            The string to unescape.
	 * @return the unescaped string.
	 */
	private static String unescapeText(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return text;
		}
		// For example "Room 4\, floor 2\nNorth" becomes "Room 4, floor 2", a newline, then
		// "North"; other escape sequences stay as they are.
		return text.replace("\\,", ",").replace("\\n", "\n");
	}


	/**
	 * Strip a property name from a property string. If the given string contains a ":" then all characters up to the first ":" are removed, otherwise the
	 * string is returned unmodified.
	 * 
	 * @param propertyString
	 *            The property string to be processed.
	 * @return The string without property name.
	 */
	private static String stripPropertyName(String propertyString)
	{
		if (TextUtils.isEmpty(propertyString))
		{
			return propertyString;
		}
		int pos = propertyString.indexOf(':');
		if (pos < 0)
		{
			return propertyString;
		}
		// Only the first colon counts, so "SUMMARY:Call: agenda" yields "Call: agenda" and
		// "DTSTART;TZID=X:value" yields "value".
		return propertyString.substring(pos + 1);
	}


	/**
	 * Build an "info" cursor for the given feedUri.
	 * 
	 * @param feedUri
	 * @param force
	 * @return
	 */
	private Cursor buildFeedCursor(String feedUri, boolean force)
	{
		// Holds at most one row, with _id 0: name and color on success, or an error message and
		// code; a DavException not taken by the earlier catch clauses leaves the cursor empty.
		MatrixCursor cursor = new MatrixCursor(new String[] { CalendarColumns._ID, CalendarColumns.NAME, CalendarColumns.COLOR, CalendarColumns.ERROR_MSG,
				CalendarColumns.ERROR_CODE });

		try
		{
			CalDavCalendar remoteCalendar = new CalDavCalendar(getContext(), feedUri, force);
			// A false result from checkModified is reported as ERROR_DATA rather than as a
			// connection problem.
			if (remoteCalendar.checkModified())
			{
				AbstractCalendarResource iCalFile = remoteCalendar.loadResource();
				cursor.addRow(new Object[] { 0, unescapeText(iCalFile.getDisplayName()), iCalFile.getColor(), null, CalendarColumns.NO_ERROR });
			}
			else
			{
				cursor.addRow(new Object[] { 0, null, null, "not an ics feed", CalendarColumns.ERROR_DATA });
			}
		}
		catch (ClientProtocolException e)
		{
			cursor.addRow(new Object[] { 0, null, null, "Could not read calendar " + e.getMessage(), CalendarColumns.ERROR_CONNECTION });
		}
		catch (IOException e)
		{
			cursor.addRow(new Object[] { 0, null, null, "Could not read calendar " + e.getMessage(), CalendarColumns.ERROR_CONNECTION });
		}
		catch (DavAuthenticationException e)
		{
			cursor.addRow(new Object[] { 0, null, null, "Calendar needs authentication " + e.getMessage(), CalendarColumns.ERROR_AUTHENTICATION });
		}
		catch (DavException e)
		{
			// ignored, the cursor stays empty
		}

		return cursor;
	}


	/**
	 * Gets the calendarId of the feedUri from definitions table. If it was not there insert it.
	 * 
	 * @param feedUri
	 * @return
	 */
	private long getCalendarId(String feedUri)
	{
		// The unique index on url means at most one row can match.
		Cursor cursor = mDatabase.query("webcalurls", new String[] { "_id" }, "url=?", new String[] { feedUri }, null, null, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			long id = cursor.getLong(0);
			cursor.close();
			// update atime
			ContentValues cv = new ContentValues(1);
			// atime is written in seconds to match the cleanup triggers; this update fires the
			// trigger that deletes feed rows idle over 600 seconds, and with them their events.
			cv.put("atime", System.currentTimeMillis() / 1000l);
			mDatabase.update("webcalurls", cv, "_id=" + id, null);
			return id;
		}
		else
		{
			cursor.close();
			ContentValues cv = new ContentValues(1);
			cv.put("url", feedUri);

			cv.put("atime", System.currentTimeMillis() / 1000l);
			// The insert fires the matching insert trigger; the returned row id becomes the
			// calendar_id used for this feed's events.
			return mDatabase.insert("webcalurls", null, cv);
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// The provider is read-only; rows change only through getCalendarId and the loader.
		throw new UnsupportedOperationException("delete not allowed");
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("insert not allowed");
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("update not allowed");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			// Events URIs name a set of rows, while calendar URIs name the single info row.
			case 1:
				return "vnd.android.cursor.dir/vnd.org.dmfs.webcalreader.events";
			case 2:
				return "vnd.android.cursor.item/vnd.org.dmfs.webcalreader.calendar";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
