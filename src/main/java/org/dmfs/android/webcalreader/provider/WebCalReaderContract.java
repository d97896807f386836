package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.net.URI;

/**
 * Contract for the WebCal Reader Provider.
 * 
 * 
 */
public final class WebCalReaderContract
{
	/**
	 * getCalendarUrl reads column 0, so this projection must keep "url" as its only or first
	 * column.
	 */
	private final static String[] WEBCAL_URL_PROJECTION = { "url" };

	/**
	 * Created lazily by getUriProvider and shared with the provider. It is only read or written
	 * under the class lock.
	 */
	private static UriFactory sUriFactory;


	/**
	 * Returns the "url" value of the single row behind contentUri. Returns null when the query
	 * gives no cursor or any row count other than exactly one, so an empty and an ambiguous result
	 * look the same. The cursor is closed on every path.
	 */
	private final static String getCalendarUrl(Context context, Uri contentUri)
	{
		Cursor cursor = context.getContentResolver().query(contentUri, WEBCAL_URL_PROJECTION, null, null, null);
		try
		{
			if (cursor == null || cursor.getCount() != 1)
			{
				return null;
			}
			cursor.moveToFirst();
			return cursor.getString(0);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}


	/**
	 * Get or create the UriFactory.
	 * 
	 * @param context
	 * @return
	 */
	synchronized static UriFactory getUriProvider(Context context)
	{
		// Built once per process, for example package "com.example.app" gives authority
		// "com.example.app.webcalreaderprovider". getUri for the events or calendar path returns
		// null unless both paths are registered here.
		if (sUriFactory == null)
		{
			// create a new UriFactory
			String authority = context.getApplicationInfo().packageName + ".webcalreaderprovider";
			sUriFactory = new UriFactory(authority);
			sUriFactory.addPath(WebCalReaderContract.Events.CONTENT_URI_PATH);
			sUriFactory.addPath(WebCalReaderContract.Calendar.CONTENT_URI_PATH);
		}
		return sUriFactory;
	}

	/**
	 * Maximum age of the data. Note: This is a Query parameter so it's better use the Events.getEventsUri() method.
	 */
	public final static String PARAM_MAX_AGE = "max_age";


	/**
	 * Columns in the Events table
	 * 
	 * 
	 */
	protected interface EventColumns
	{
		/**
		 * The _ID of the Event
		 */
		public static final String _ID = "_id";

		/**
		 * The UID of the event. Not used at the moment.
		 */
		public static final String UID = "uid";

		/**
		 * The dtstart, in milliseconds since Jan 1, 1970
		 */
		public static final String DTSTART = "dtstart";

		/**
		 * The dtend, in milliseconds since Jan 1, 1970
		 */
		public static final String DTEND = "dtend";

		/**
		 * The timezone of the event.
		 */
		public static final String TIMZONE = "timezone";

		/**
		 * Whether it's an all-day event or not.
		 */
		public static final String IS_ALLDAY = "is_allday";

		/**
		 * The title of the event.
		 */
		public static final String TITLE = "title";

		/**
		 * The description of the event.
		 */
		public static final String DESCRIPTION = "description";

		/**
		 * The location of the event.
		 */
		public static final String LOCATION = "location";
	}

	/**
	 * A table containing feed events.
	 * 
	 * 
	 */
	public static class Events implements EventColumns
	{
		public final static String CONTENT_URI_PATH = "events";

		/**
		 * Default DTSTART order.
		 */
		public final static String DEFAULT_SORT_ORDER = "dtstart";


		/**
		 * Converts a string calendar URI to a Events URI.
		 * 
		 * @param context
		 *            the Application Context
		 * @param contentUri
		 *            the string calendar URI to be converted
		 * @param maxAge
		 *            the maximum age of the data in milliseconds, a negative value omits it
		 * @return a matching Uri.
		 * @throws IllegalArgumentException
		 *             if the contentUri cannot be converted.
		 */
		public static Uri getEventsUri(Context context, Uri contentUri, int maxAge)
		{
			String calendarUrl = getCalendarUrl(context, contentUri);
			if (calendarUrl == null)
			{
				throw new IllegalArgumentException("invalid contentUri " + contentUri);
			}
			// URI.create throws IllegalArgumentException for a stored url that is not a valid URI,
			// which matches the documented exception.
			return getEventsUri(context, URI.create(calendarUrl), maxAge);
		}


		/**
		 * Converts a calendar URI to a Events URI.
		 * 
		 * @param context
		 *            the Application Context
		 * @param uri
		 *            the calendar URI to be converted
		 * @param maxAge
		 *            the maximum age of the data in milliseconds, a negative value omits it
		 * @return a matching Uri.
		 */
		public static Uri getEventsUri(Context context, URI uri, int maxAge)
		{
			Uri.Builder builder = getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon();
			builder.appendPath(uri.toString());
			// Zero is still sent. The provider raises any value below 60000 ms to 60000.
			if (maxAge >= 0)
			{
				builder.appendQueryParameter(PARAM_MAX_AGE, Integer.toString(maxAge));
			}
			return builder.build();
		}
	}


	/**
	 * Columns in the Calendar table
	 * 
	 * 
	 */
	protected interface CalendarColumns
	{
		/**
		 * The _ID of the calendar
		 */
		public static final String _ID = "_id";

		/**
		 * The calendar name
		 */
		public static final String NAME = "name";

		/**
		 * The color of the calendar
		 */
		public static final String COLOR = "color";

		/**
		 * The recommended refresh rate
		 */
		public static final String REFRESH_RATE = "refresh_rate";

		/**
		 * The error message in case of an error.
		 */
		public static final String ERROR_MSG = "error_msg";

		/**
		 * No Error.
		 */
		public static final int NO_ERROR = 0;

		/**
		 * There was a connection error. You should check your internet connection.
		 */
		public static final int ERROR_CONNECTION = 1;

		/**
		 * There was an authentication error.
		 */
		public static final int ERROR_AUTHENTICATION = 2;

		/**
		 * There was a invalid data. It's likely that the url does not point to a valid calendar.
		 */
		public static final int ERROR_DATA = 3;

		/**
		 * The error code, one of NO_ERROR, ERROR_CONNECTION, ERROR_AUTHENTICATION, ERROR_DATA.
		 */
		public static final String ERROR_CODE = "error_code";
	}

	/**
	 * A table containing calendar information.
	 * 
	 * 
	 */
	public static class Calendar implements CalendarColumns
	{
		public final static String CONTENT_URI_PATH = "calendar";


		/**
		 * Converts a string calendar URI to a Calendar URI.
		 * 
		 * @param context
		 *            the Application Context
		 * @param contentUri
		 *            the string calendar URI to be converted
		 * @return a matching Uri.
		 * @throws IllegalArgumentException
		 *             if the contentUri cannot be converted.
		 */
		public static Uri getCalendarUri(Context context, Uri contentUri)
		{
			String calendarUrl = getCalendarUrl(context, contentUri);
			if (calendarUrl == null)
			{
				throw new IllegalArgumentException("invalid contentUri " + contentUri);
			}
			return getCalendarUri(context, URI.create(calendarUrl));
		}


		/**
		 * Converts a calendar URI to a Calendar URI.
		 * 
		 * @param context
		 *            the Application Context
		 * @param uri
		 *            the calendar URI to be converted
		 * @return a matching Uri.
		 */
		public static Uri getCalendarUri(Context context, URI uri)
		{
			Uri.Builder builder = getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon();
			builder.appendPath(uri.toString());
			return builder.build();
		}
	}
}
