/*
 * STAND-IN, not part of the app: a small replacement of Android's calendar provider for runs in Robolectric. It keeps
 * the Calendars rows that the app's CalendarAdapter reads and writes in an in-memory table; events are not kept.
 * Register it before the app's provider starts: Robolectric.setupContentProvider(CalendarProviderStandIn.class,
 * CalendarContract.AUTHORITY).
 */
package org.example.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

public final class CalendarProviderStandIn extends ContentProvider
{
	private SQLiteDatabase mDatabase;


	@Override
	public boolean onCreate()
	{
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, ownerAccount TEXT, "
			+ "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, sync_events INTEGER, visible INTEGER, "
			+ "_sync_id TEXT, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT)");
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return mDatabase.query("calendars", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(Calendars.CONTENT_URI, mDatabase.insert("calendars", null, values));
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return mDatabase.update("calendars", values, where(uri, selection), selectionArgs);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return mDatabase.delete("calendars", where(uri, selection), selectionArgs);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	/**
	 * Adds the row id of a calendars/# uri to the selection.
	 */
	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selection;
		}
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null ? id : "(" + selection + ") AND " + id;
	}
}
