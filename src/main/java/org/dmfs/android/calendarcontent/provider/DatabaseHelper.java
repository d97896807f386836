/*
 * Creates and migrates the SQLite schema behind the provider. The schema holds content items,
 * their sections and ordered sub-items, icons, subscribed calendars with per-calendar options, and
 * two join views. onCreate builds the schema for version 21 directly. onUpgrade applies
 * threshold-guarded steps in ascending order, so a database from any older version runs every
 * later step once.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number triggers onUpgrade on existing databases, so each raise needs a matching
	 * guarded block there as well as the new shape in onCreate.
	 */
	private static final int SCHEMA_VERSION = 21;


	public DatabaseHelper(Context context)
	{
		super(context, "org.dmfs.calendarcontent.db", null, SCHEMA_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// _id is INTEGER PRIMARY KEY without AUTOINCREMENT, and icon_id defaults to -1.
		db.execSQL("CREATE TABLE content_items(_id INTEGER PRIMARY KEY, api_id INTEGER, title TEXT NOT NULL, locale TEXT NOT NULL, atime INTEGER, last_download_time INTEGER, last_fail_time INTEGER, description TEXT, etag TEXT, url TEXT, type TEXT NOT NULL, icon_id INTEGER DEFAULT -1, subtitle TEXT, season TEXT, sport TEXT, country TEXT, starred INTEGER DEFAULT 0, category TEXT , FOREIGN KEY(icon_id) REFERENCES icons(_id))");
		// UNIQUE(parent_item, position) lets each content item have at most one section at each
		// position.
		db.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INTEGER NOT NULL, parent_item INTEGER NOT NULL, section_description TEXT, FOREIGN KEY (parent_item) REFERENCES content_items(_id), UNIQUE (parent_item, position))");
		// Each row links a content item into a section at a position, and SUBITEMS_INDEX makes
		// (section_id, position) unique.
		db.execSQL("CREATE TABLE subitem(_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, wcitem_id INTEGER NOT NULL, position INTEGER NOT NULL, FOREIGN KEY(section_id) REFERENCES sections(_id), FOREIGN KEY(wcitem_id) REFERENCES content_items(_id))");

		db.execSQL("CREATE TABLE subscribed_calendars ( _id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER, last_sync INTEGER, interval INTEGER, calendar_color INTEGER, calendar_name TEXT, alarm TEXT,calendar_enabled INTEGER,sync_enabled INTEGER);");
		db.execSQL("CREATE TABLE subscribed_calendar_options ( _id INTEGER PRIMARY KEY AUTOINCREMENT,calendar_id INTEGER,option_id INTEGER,option_value TEXT);");
		db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

		// The left join keeps subscriptions whose content item row is absent, with the item
		// columns null.
		db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items on ( content_items._id = subscribed_calendars.calendar_item_id)");
		// The left join keeps content items that belong to no section, with null subitem columns.
		db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");

		// Allows one subscription row per content item.
		db.execSQL("CREATE UNIQUE INDEX SUBSCRIBED_CALENDARS_INDEX ON subscribed_calendars ( calendar_item_id )");
		db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
	}


	/**
	 * Versions 15, 19 and 20 have no step of their own. For example, a database at version 16 runs
	 * the <17, <18 and <21 blocks, in that order.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		if (oldVersion < 11)
		{
			db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		}

		if (oldVersion < 12)
		{
			db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");
			db.execSQL("alter table content_items add column icon_id integer;");
		}

		if (oldVersion < 13)
		{
			db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
		}

		if (oldVersion < 14)
		{
			db.execSQL("alter table sections add column section_description text;");
		}

		if (oldVersion < 16)
		{
			db.execSQL("alter table content_items add column category text;");
		}
		if (oldVersion < 17)
		{
			db.execSQL("alter table content_items add column subtitle text;");
			db.execSQL("alter table content_items add column season text;");
			db.execSQL("alter table content_items add column sport text;");
			db.execSQL("alter table content_items add column starred integer;");
		}
		if (oldVersion < 18)
		{
			db.execSQL("alter table content_items add column country text;");
		}
		if (oldVersion < 21)
		{
			// content_item_view and product_ids are not created by onCreate, so this block only
			// removes them from databases built by older schemas.
			db.execSQL("drop view content_item_view");

			db.execSQL("drop table product_ids");

			db.execSQL("drop view subscribed_calendars_view");
			db.execSQL("drop view subitem_view");
			// Recreates both views with the same statements onCreate uses, so upgraded and fresh
			// databases end with the same view definitions.
			db.execSQL("create view subscribed_calendars_view as select *  from subscribed_calendars left join content_items on ( content_items._id = subscribed_calendars.calendar_item_id)");
			db.execSQL("create view subitem_view as select *  from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");

		}

	}

}
