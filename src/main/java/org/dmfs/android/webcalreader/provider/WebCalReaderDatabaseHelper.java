/*
 * Builds the cache schema in an in-memory database: a webcalurls table with one row per feed URL,
 * and an events table whose rows point to that row through calendar_id. Triggers keep the two
 * tables in step: deleting a feed row drops its events, and each insert or update of a feed row
 * prunes feed rows whose atime is over 600 seconds old.
 */
package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper to create the cache database tables.
 * 
 * 
 */
public class WebCalReaderDatabaseHelper extends SQLiteOpenHelper
{
	public WebCalReaderDatabaseHelper(Context context)
	{
		// A null name makes SQLiteOpenHelper open an in-memory database, so cached feeds and
		// events are lost when the process ends.
		super(context, null, null, 1);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE webcalurls ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "url TEXT, " + "atime INTEGER, " + "name TEXT, "
				+ "color INTEGER, " + "refresh_rate INTEGER, " + "error_msg TEXT);");

		db.execSQL("CREATE TABLE events ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "calendar_id INTEGER, " + "dtstart INTEGER, " + "dtend INTEGER, "
				+ "is_allday INTEGER, " + "title TEXT," + "description TEXT," + "location TEXT," + "uid TEXT," + "timezone TEXT);");

		db.execSQL("CREATE UNIQUE INDEX WEBCALURLS_INDEX ON webcalurls ( url )");
		db.execSQL("CREATE INDEX CALENDAR_ID ON events ( calendar_id )");
		db.execSQL("CREATE TRIGGER " + "events_cleanup_trigger AFTER DELETE " + "ON webcalurls " + "BEGIN "
				+ " DELETE FROM events WHERE calendar_id= old._id; " + "END;");
		// atime is kept in whole seconds so it can be compared directly with strftime('%s','now').
		db.execSQL("CREATE TRIGGER " + "cache_cleanup_trigger AFTER INSERT " + "ON webcalurls " + "BEGIN "
				+ " DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600; " + "END;");
		db.execSQL("CREATE TRIGGER " + "cache_cleanup_trigger2 AFTER UPDATE " + "ON webcalurls " + "BEGIN "
				+ " DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600; " + "END;");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// nothing to do yet
	}
}
