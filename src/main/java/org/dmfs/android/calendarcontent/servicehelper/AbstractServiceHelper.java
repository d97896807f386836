package org.dmfs.android.calendarcontent.servicehelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.teldavo.analytics.hits.SystemInfo;

import java.util.List;
import java.util.UUID;

import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.ServiceHelper;

/**
 * Base class of the helpers that load the content from a content API and store it in the database.
 */
public abstract class AbstractServiceHelper
{

	/**
	 * Returns the service helper to use.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param db
	 *            The database to store the content in.
	 * @return An {@link AbstractServiceHelper}.
	 */
	public static AbstractServiceHelper getInstance(Context context, SQLiteDatabase db)
	{
		return new ServiceHelper(context, db);
	}


	/**
	 * Load the page at the given URL and store it with its sections and items.
	 * 
	 * @param itemId
	 *            The id of the page, 0 if it has none yet.
	 * @param url
	 *            The URL of the page.
	 * @param etag
	 *            The etag of the stored page or <code>null</code>.
	 * @return -1 on failure, 0 if the page didn't change, otherwise the id of the page.
	 */
	public abstract long syncPage(long itemId, String url, String etag);


	/**
	 * Returns the URL of the start page for the given language and location.
	 */
	public abstract String getStartPageUrl(String language, String location);


	/**
	 * Returns the URL of the page with the given identifier for the given language and location.
	 */
	public abstract String getPageUrl(long identifier, String language, String location);


	/**
	 * Returns the given calendar URL with the tracking parameters.
	 */
	public abstract String addTrackingParameters(String url, String alarm);


	/**
	 * Report a sale to the API.
	 * 
	 * @return <code>true</code> if the sale has been reported.
	 */
	public abstract boolean reportSale(String productId, String orderId, String purchaseData, String formatPrice, float price, String priceCurrencyCode);


	/**
	 * Send the pending analytics hits.
	 */
	public abstract void sendAnalytics(SystemInfo systemInfo);


	/**
	 * Returns up to limit items of the top list as {@link ContentValues} or <code>null</code>.
	 */
	public abstract List loadTopItems(int limit);


	/**
	 * Set the fail time of the content item with the given URL to now.
	 */
	protected static void markFailed(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues(1);
		values.put("last_fail_time", System.currentTimeMillis());
		db.update("content_items", values, "url=?", new String[] { url });
	}


	/**
	 * Set the download time of the content item with the given URL to now and clear its fail time.
	 */
	protected static void resetAge(SQLiteDatabase db, String url)
	{
		ContentValues values = new ContentValues(2);
		values.put("last_download_time", System.currentTimeMillis());
		values.put("last_fail_time", -1);
		db.update("content_items", values, "url=?", new String[] { url });
	}


	/**
	 * Returns the id of the icon with the given URL, inserts the icon if there is none.
	 */
	protected static long insertIcon(SQLiteDatabase db, String url, String etag)
	{
		Cursor c = db.query("icons", new String[] { "_id" }, "url=?", new String[] { url }, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}

		ContentValues values = new ContentValues(2);
		values.put("url", url);
		values.put("etag", etag);
		return db.insert("icons", null, values);
	}


	/**
	 * Update the row of the given table that has the values of the key columns, insert the values if there is no such row.
	 */
	protected static void insertOrUpdate(SQLiteDatabase db, String table, ContentValues values, String[] keyColumns)
	{
		StringBuilder where = new StringBuilder();
		String[] whereArgs = new String[keyColumns.length];
		for (int i = 0; i < keyColumns.length; ++i)
		{
			if (i > 0)
			{
				where.append(" and ");
			}
			where.append(keyColumns[i]).append("=?");
			whereArgs[i] = values.getAsString(keyColumns[i]);
		}

		if (db.update(table, values, where.toString(), whereArgs) == 0)
		{
			db.insert(table, null, values);
		}
	}


	/**
	 * Insert or update the section at the given position of a page.
	 * 
	 * @return The id of the section.
	 */
	protected static long insertSection(SQLiteDatabase db, long parentItem, int position, String title, String description)
	{
		ContentValues values = new ContentValues(4);
		values.put("title", title);
		values.put("section_description", description);

		String[] whereArgs = new String[] { Long.toString(parentItem), Integer.toString(position) };
		Cursor c = db.query("sections", new String[] { "_id" }, "parent_item=? and position=?", whereArgs, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				long id = c.getLong(0);
				db.update("sections", values, "_id=?", new String[] { Long.toString(id) });
				return id;
			}
		}
		finally
		{
			c.close();
		}

		values.put("parent_item", parentItem);
		values.put("position", position);
		return db.insert("sections", null, values);
	}


	/**
	 * Insert or update the link to an item at the given position of a section.
	 */
	protected static void insertLink(SQLiteDatabase db, long sectionId, int position, long itemId)
	{
		ContentValues values = new ContentValues(3);
		values.put("section_id", sectionId);
		values.put("position", position);
		values.put("wcitem_id", itemId);
		insertOrUpdate(db, "subitem", values, new String[] { "section_id", "position" });
	}


	/**
	 * Remove the links of a section at positions >= count.
	 */
	protected static void updateSectionItems(SQLiteDatabase db, long sectionId, int count)
	{
		db.delete("subitem", "section_id=? and position>=?", new String[] { Long.toString(sectionId), Integer.toString(count) });
	}


	/**
	 * Remove the sections of a page at positions >= count and their links.
	 */
	protected static void updatePageSections(SQLiteDatabase db, long itemId, int count)
	{
		String[] whereArgs = new String[] { Long.toString(itemId), Integer.toString(count) };
		db.delete("subitem", "section_id in (select _id from sections where parent_item=? and position>=?)", whereArgs);
		db.delete("sections", "parent_item=? and position>=?", whereArgs);
	}


	/**
	 * Returns an identifier of this device, never <code>null</code>. Without an Android ID a random one is created and stored in the app's preferences.
	 */
	public static synchronized String getDeviceIdentifier(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null)
		{
			return id;
		}

		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		id = preferences.getString("device_identifier", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("device_identifier", id).commit();
		}
		return id;
	}
}
