package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.log.Logger;

/**
 * Gives access to the calendars of an account in the Android calendar provider. Changes are queued and written by {@link #commit()}.
 */
public class CalendarAdapter
{
	private static final String TAG = "CalendarAdapter";

	private static final String[] PROJECTION = new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars._SYNC_ID, Calendars.CALENDAR_COLOR,
		Calendars.CAL_SYNC1, Calendars.SYNC_EVENTS };

	/**
	 * A calendar of the account.
	 */
	public static class CalendarEntry
	{
		public final long id;
		public final String name;
		public final String url;
		public final int color;
		public final String category;
		public final boolean syncEnabled;


		CalendarEntry(long id, String name, String url, int color, String category, boolean syncEnabled)
		{
			this.id = id;
			this.name = name;
			this.url = url;
			this.color = color;
			this.category = category;
			this.syncEnabled = syncEnabled;
		}
	}

	private final ContentResolver mResolver;
	private final String mAccountName;
	private final String mAccountType;
	private final Uri mCalendarsUri;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();


	public CalendarAdapter(Context context, String accountName, String accountType)
	{
		mResolver = context.getContentResolver();
		mAccountName = accountName;
		mAccountType = accountType;
		mCalendarsUri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}


	/**
	 * Returns the calendars of the account, an empty list if there is no calendar provider.
	 */
	public List<CalendarEntry> getCalendars()
	{
		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		Cursor c = mResolver.query(mCalendarsUri, PROJECTION, Calendars.ACCOUNT_NAME + "=? and " + Calendars.ACCOUNT_TYPE + "=?", new String[] { mAccountName,
			mAccountType }, null);
		if (c == null)
		{
			return result;
		}
		try
		{
			while (c.moveToNext())
			{
				result.add(new CalendarEntry(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getInt(5) > 0));
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	/**
	 * Returns the calendar with the given URL or <code>null</code>.
	 */
	public CalendarEntry findCalendar(String url)
	{
		for (CalendarEntry calendar : getCalendars())
		{
			if (url.equals(calendar.url))
			{
				return calendar;
			}
		}
		return null;
	}


	/**
	 * Queue the insertion of a calendar.
	 */
	public void addCalendar(String name, String url, int color, boolean syncEnabled, boolean visible, String category)
	{
		mOperations.add(ContentProviderOperation.newInsert(mCalendarsUri).withValue(Calendars.ACCOUNT_NAME, mAccountName)
			.withValue(Calendars.ACCOUNT_TYPE, mAccountType).withValue(Calendars.OWNER_ACCOUNT, mAccountName).withValue(Calendars.NAME, name)
			.withValue(Calendars.CALENDAR_DISPLAY_NAME, name).withValue(Calendars._SYNC_ID, url).withValue(Calendars.CALENDAR_COLOR, color)
			.withValue(Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0).withValue(Calendars.VISIBLE, visible ? 1 : 0).withValue(Calendars.CAL_SYNC1, category)
			.withValue(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ).build());
	}


	/**
	 * Queue the deletion of a calendar.
	 */
	public void deleteCalendar(long id)
	{
		mOperations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(mCalendarsUri, id)).build());
	}


	/**
	 * Queue a name change.
	 */
	public void setName(long id, String name)
	{
		mOperations.add(newUpdate(id).withValue(Calendars.NAME, name).withValue(Calendars.CALENDAR_DISPLAY_NAME, name).build());
	}


	/**
	 * Queue a category change.
	 */
	public void setCategory(long id, String category)
	{
		mOperations.add(newUpdate(id).withValue(Calendars.CAL_SYNC1, category).build());
	}


	/**
	 * Queue a color change.
	 */
	public void setColor(long id, int color)
	{
		mOperations.add(newUpdate(id).withValue(Calendars.CALENDAR_COLOR, color).build());
	}


	/**
	 * Queue a change of the sync state.
	 */
	public void setSyncEnabled(long id, boolean syncEnabled)
	{
		mOperations.add(newUpdate(id).withValue(Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0).build());
	}


	/**
	 * Queue a change of the stored sync state that the next sync starts from.
	 */
	public void setSyncData(long id, String data, boolean enabledState)
	{
		mOperations.add(newUpdate(id).withValue(Calendars.CAL_SYNC2, data).withValue(Calendars.CAL_SYNC3, enabledState ? "1" : "0").build());
	}


	/**
	 * Write all queued changes in one batch and clear the queue.
	 */
	public void commit()
	{
		try
		{
			mResolver.applyBatch(CalendarContract.AUTHORITY, mOperations);
		}
		catch (RemoteException e)
		{
			Logger.error(TAG, "could not write calendar changes", e);
		}
		catch (OperationApplicationException e)
		{
			Logger.error(TAG, "could not write calendar changes", e);
		}
		mOperations.clear();
	}


	private ContentProviderOperation.Builder newUpdate(long id)
	{
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(mCalendarsUri, id));
	}
}
