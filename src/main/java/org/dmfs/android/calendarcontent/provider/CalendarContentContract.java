/*
 * Defines the column names, URI paths and static helpers that clients use to reach the calendar
 * content provider through a ContentResolver. One shared UriProvider is built lazily. Its
 * authority is the application package name plus ".calendarcontentprovider", and it holds one
 * content URI per registered path. Each helper asks it for a base URI, then appends an id, a path
 * segment or a query parameter before calling query, insert, update, delete or
 * openAssetFileDescriptor. UriProvider.getUri returns null for a path it was never given, so a new
 * path constant must also be registered in getUriProvider.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

public final class CalendarContentContract
{

	/**
	 * Built on the first call to getUriProvider and reused for the rest of the process, so its
	 * authority comes from whichever context asked first.
	 */
	private static UriProvider sUriProvider;


	static synchronized UriProvider getUriProvider(Context context)
	{
		if (sUriProvider == null)
		{
			String authority = context.getApplicationInfo().packageName + ".calendarcontentprovider";
			sUriProvider = new UriProvider(authority);
			sUriProvider.registerPath(ContentItem.SECTIONS_URI_PATH);
			sUriProvider.registerPath(ContentItem.CONTENT_URI_PATH);
			sUriProvider.registerPath(ContentItem.STARRED_ITEMS_URI_PATH);
			sUriProvider.registerPath(ContentItem.MOST_POPULAR_URI_PATH);
			sUriProvider.registerPath(Section.CONTENT_URI_PATH);
			sUriProvider.registerPath(Section.ITEMS_URI_PATH);
			sUriProvider.registerPath(SubscribedCalendars.CONTENT_URI_PATH);
			sUriProvider.registerPath(Icon.CONTENT_URI_PATH);
			sUriProvider.registerPath(PaymentStatus.CONTENT_URI_PATH);
			sUriProvider.registerPath(SubscriptionId.CONTENT_URI_PATH);
		}
		return sUriProvider;
	}

	// Interfaces


	protected interface PaymentStatusColumns
	{
		public static final String CONTENT_URI_PATH = "payment_status";

		public static final String PARAM_FORCE_REFRESH = "force_refresh";

		public static final String _ID = "_id";

		public static final String PAYMENT_PROCESSOR = "payment_processor";

		/* list of accepted values for PAYMENT_PROCESSOR */
		public static final String PAYMENT_PROCESSOR_GOOGLE = "Google";

		public static final String PAYMENT_PROCESSOR_FREE_TRIAL = "FreeTrial";

		public static final String EXPIRATION_TIME = "expiration_time";


		/**
		 * Column order is _id, payment_processor, expiration_time, so readers using positional
		 * getters depend on it.
		 */
		public final static String[] DEFAULT_PROJECTION = new String[] { _ID, PAYMENT_PROCESSOR, EXPIRATION_TIME };
	}

	protected interface SubscriptionIdColumns
	{
		public static final String CONTENT_URI_PATH = "subscription_id";

		public static final String _ID = "_id";

		/**
		 * Holds the same string as CONTENT_URI_PATH, but one is used as a URI path and the other
		 * as a column name.
		 */
		public static final String SUBSCRIPTION_ID = "subscription_id";

		/**
		 * getSubscriptionId reads index 1, which is SUBSCRIPTION_ID, so reordering this array
		 * changes what that method returns.
		 */
		public final static String[] DEFAULT_PROJECTION = new String[] { _ID, SUBSCRIPTION_ID };
	}

	protected interface ContentItemColumns

	{
		public static final String _ID = "_id";

		public static final String API_ID = "api_id";

		public static final String LOCALE = "locale";

		public static final String ATIME = "atime";

		public static final String TITLE = "title";

		public static final String DESCRIPTION = "description";

		public static final String ETAG = "etag";

		public static final String ITEM_ID = "item_id";

		public static final String URL = "url";

		public static final String TYPE = "type";

		/**
		 * TYPE_PAGE and TYPE_CALENDAR are values for the TYPE column, not column names.
		 */
		public static final String TYPE_PAGE = "page";

		public static final String TYPE_CALENDAR = "calendar";

		public static final String ICON_ID = "icon_id";

		public static final String CATEGORY = "category";

		public static final String SUBTITLE = "subtitle";

		public static final String SEASON = "season";

		public static final String SPORT = "sport";

		public static final String COUNTRY = "country";

		public static final String STARRED = "starred";
	}

	protected interface SectionColumns

	{
		public static final String _ID = "_id";

		public static final String TITLE = "title";

		public static final String POSITION = "position";

		public static final String PARENT_ITEM = "parent_item";

		/**
		 * Stored as section_description, a name that differs from ContentItemColumns.DESCRIPTION.
		 */
		public static final String DESCRIPTION = "section_description";
	}

	protected interface SubscribedCalendarsColumns

	{
		public static final String _ID = "_id";

		/**
		 * DatabaseHelper's subscribed_calendars table has no url column. content_items has one,
		 * and subscribed_calendars_view joins the two tables on calendar_item_id.
		 */
		public static final String WEBCAL_URL = "url";

		public static final String CALENDAR_NAME = "calendar_name";

		public static final String CALENDAR_COLOR = "calendar_color";

		/**
		 * calendar_item_id is the join key to content_items._id, and DatabaseHelper puts a unique
		 * index on it, so the table holds at most one subscription per content item.
		 */
		public static final String ITEM_ID = "calendar_item_id";

		public static final String LAST_SYNC = "last_sync";

		public static final String INTERVAL = "interval";

		public static final String CALENDAR_ENABLED = "calendar_enabled";

		public static final String SYNC_ENABLED = "sync_enabled";

		public static final String ALARM = "alarm";
	}


	public static class PaymentStatus implements PaymentStatusColumns
	{
		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * Sends an update to the payment status URI with only PAYMENT_PROCESSOR set and no
		 * selection, so the provider decides which row it affects.
		 */
		public static void checkGoogle(Context context)
		{
			ContentValues cv = new ContentValues(1);
			cv.put(PAYMENT_PROCESSOR, PAYMENT_PROCESSOR_GOOGLE);
			context.getContentResolver().update(getContentUri(context), cv, null, null);
		}


		public static void enableFreeTrial(Context context)
		{
			ContentValues cv = new ContentValues(1);
			cv.put(PAYMENT_PROCESSOR, PAYMENT_PROCESSOR_FREE_TRIAL);
			context.getContentResolver().update(getContentUri(context), cv, null, null);
		}
	}

	public static class SubscriptionId implements SubscriptionIdColumns
	{
		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * The returned cursor may be null, and the caller owns it and must close it.
		 */
		public static Cursor getSubsctiptionIdCursor(Context context)
		{
			return context.getContentResolver().query(getContentUri(context), DEFAULT_PROJECTION, null, null, null);
		}


		/**
		 * Returns the second projected column of the first row. It returns null when there is no
		 * cursor or no row, and the finally block closes the cursor on both paths.
		 */
		public static String getSubscriptionId(Context context)
		{
			Cursor cursor = getSubsctiptionIdCursor(context);
			try
			{
				if (cursor != null && cursor.moveToFirst())
				{
					return cursor.getString(1);
				}
				return null;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	/**
	 * Properties of content items.
	 */
	public static final class ContentItem implements ContentItemColumns
	{

		static final String CONTENT_URI_PATH = "contentitem";

		/**
		 * The sections, starred and most-popular paths are nested under the contentitem path and
		 * are registered separately.
		 */
		static final String SECTIONS_URI_PATH = "contentitem/sections";

		static final String STARRED_ITEMS_URI_PATH = "contentitem/starred";

		static final String MOST_POPULAR_URI_PATH = "contentitem/most_popular";


		static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), id);
		}


		static Uri getSectionContentUri(Context context)
		{
			return getUriProvider(context).getUri(SECTIONS_URI_PATH);
		}


		/**
		 * Unlike the overload without an id, this one appends the id, for example
		 * contentitem/sections/7.
		 */
		public static Uri getSectionContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(SECTIONS_URI_PATH), id);
		}


		public static Uri getStarredItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(STARRED_ITEMS_URI_PATH);
		}


		/**
		 * The value is appended as an extra path segment, for example 10 gives
		 * contentitem/most_popular/10.
		 */
		public static Uri getMostPopularContentUri(Context context, int value)
		{
			return getUriProvider(context).getUri(MOST_POPULAR_URI_PATH).buildUpon().appendPath(String.valueOf(value)).build();
		}


		/**
		 * Stores STARRED as 1 or 0 and returns the resolver's row count, which is 0 when no item
		 * has that id.
		 */
		public static int setStarred(Context context, long id, boolean starred)
		{
			ContentValues cv = new ContentValues(1);
			cv.put(STARRED, starred ? 1 : 0);
			return context.getContentResolver().update(getItemContentUri(context, id), cv, null, null);

		}


		/**
		 * Keeps the low 32 bits of the prefixed id. For example, 0x0000000500000007 gives 7.
		 */
		public static long getApiId(long prefixed_id)
		{
			return (0x00000000FFFFFFFFL & prefixed_id);
		}


		public static long getParentApiId(long prefixed_id)
		{
			// The arithmetic shift copies the sign bit into the top half, and the mask clears it.
			// For example, 0x0000000500000007 gives 5, and -1 gives 0xFFFFFFFF rather than -1.
			return (0x00000000FFFFFFFFL & (prefixed_id >> 32));
		}

	}

	public static class Section implements SectionColumns
	{

		static final String CONTENT_URI_PATH = "section";

		static final String ITEMS_URI_PATH = "section/items";


		static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		static Uri getItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(ITEMS_URI_PATH);
		}


		/**
		 * Appends the id to section/items, not to section, so the URI addresses a section's item
		 * list.
		 */
		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(ITEMS_URI_PATH), id);
		}
	}

	/**
	 * Properties of subscribed calendars
	 */
	public static class SubscribedCalendars implements SubscribedCalendarsColumns

	{

		public static final String CONTENT_URI_PATH = "subscribed_calendars";


		/**
		 * The selection is built as calendar_item_id=<id> with no selection arguments, and the
		 * null projection asks for all columns. The caller must close the returned cursor.
		 */
		public final static Cursor getCalendarsForContentItemId(Context context, long _id)
		{
			return context.getContentResolver().query(getUriProvider(context).getUri(CONTENT_URI_PATH), null, ITEM_ID + "=" + _id, null, null);
		}


		/**
		 * Yields the url column only when the query returns exactly one row. No cursor, zero rows
		 * or several rows all give null, and the cursor is closed in every case.
		 */
		public final static String getCalendarUrl(Context context, Uri id)
		{
			String url = null;
			Cursor cursor = context.getContentResolver().query(id, null, null, null, null);
			try
			{
				if (cursor != null && cursor.getCount() == 1)
				{
					cursor.moveToFirst();
					url = cursor.getString(cursor.getColumnIndex(WEBCAL_URL));
				}
				return url;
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
		 * The new row starts with both CALENDAR_ENABLED and SYNC_ENABLED set to 1. LAST_SYNC,
		 * INTERVAL and ALARM are left unset. The result is the URI the resolver returns for the
		 * inserted row.
		 */
		public final static Uri addCalendar(Context context, long item_id, String name, int color)
		{
			ContentValues values = new ContentValues(4);
			values.put(ITEM_ID, item_id);
			values.put(CALENDAR_NAME, name);
			values.put(CALENDAR_COLOR, color);
			values.put(CALENDAR_ENABLED, 1);
			values.put(SYNC_ENABLED, 1);

			return context.getContentResolver().insert(getUriProvider(context).getUri(CONTENT_URI_PATH), values);
		}


		/**
		 * Returns true when the update reports at least one changed row.
		 */
		public final static boolean updateCalendar(Context context, Uri id, ContentValues values)
		{
			return context.getContentResolver().update(id, values, null, null) > 0;
		}


		/**
		 * Clears only CALENDAR_ENABLED, so SYNC_ENABLED keeps its value.
		 */
		public final static boolean disableCalendar(Context context, Uri id)
		{
			ContentValues values = new ContentValues(1);
			values.put(CALENDAR_ENABLED, 0);
			return updateCalendar(context, id, values);
		}


		/**
		 * Returns true when at least one row was deleted.
		 */
		public final static boolean delCalendar(Context context, Uri id)
		{
			return context.getContentResolver().delete(id, null, null) > 0;
		}


		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), id);
		}
	}


	public static class Icon
	{
		public static final String CONTENT_URI_PATH = "icon";

		/**
		 * Name of the query parameter that getIcon sets to "true" or "false".
		 */
		public static final String BLOCKING = "blocking";

		public static AssetFileDescriptor getIcon(Context context, long id, boolean blocking) throws FileNotFoundException
		{
			return context.getContentResolver().openAssetFileDescriptor(
					getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon().appendPath(Long.toString(id)).appendQueryParameter(BLOCKING, blocking ? "true" : "false").build(), "r");
		}
	}
}
