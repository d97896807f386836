/*
 * Base class for provider tests. Before each test it starts an ApiServer from stubs/data, boots
 * the app with it and waits until the provider has notified the payment-status URI; after each
 * test it stops whichever server the field then holds, so a test that replaces the server has to
 * reassign the field. Helpers count POSTs, map root item titles to ids, backdate and read the time
 * columns of content_items row 1, poll a condition for up to ten seconds, and collect one cursor
 * column into a string.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.example.host.ApiServer;
import org.example.host.AppStart;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Boots the app with the API stand-in before each test; helpers to read what the provider answers.
 */
abstract class ProviderTesting
{
	final Context context = RuntimeEnvironment.getApplication();
	ApiServer server;


	@Before
	public void boot() throws Exception
	{
		server = start();
		// A one-element array, so the observer callback can set the flag.
		final boolean[] storeChecked = new boolean[1];
		// Registered before boot so that the notification boot causes is not missed.
		context.getContentResolver().registerContentObserver(PaymentStatus.getContentUri(context), false, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				storeChecked[0] = true;
			}
		});
		AppStart.boot(context, server);
		// started: the provider has looked at the store's inventory once
		await(() -> storeChecked[0]);
	}


	@After
	public void stopServer()
	{
		server.stop();
	}


	static ApiServer start()
	{
		try
		{
			// Turns any construction failure into an unchecked exception, so callers need not
			// declare one.
			return new ApiServer(new File("stubs/data"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}


	int posts(String path)
	{
		int count = 0;
		// Iterates a copy, because the server can add requests while they are counted. Paths match
		// by prefix, so "/collect/" counts every POST under it.
		for (ApiServer.Request request : new ArrayList<ApiServer.Request>(server.requests))
		{
			count += "POST".equals(request.method) && request.uri.startsWith(path) ? 1 : 0;
		}
		return count;
	}


	/**
	 * Loads the root and returns the ids of its items by title.
	 */
	Map<String, Long> itemsOfRoot() throws Exception
	{
		Map<String, Long> ids = new HashMap<String, Long>();
		Cursor sections = AppStart.queryAfterChange(context, ContentItem.getSectionContentUri(context, 0));
		while (sections.moveToNext())
		{
			Cursor items = query(Section.getItemContentUri(context, sections.getLong(sections.getColumnIndex("_id"))));
			while (items.moveToNext())
			{
				// If two items share a title, the one read last keeps the entry.
				ids.put(items.getString(items.getColumnIndex("title")), items.getLong(items.getColumnIndex("wcitem_id")));
			}
			items.close();
		}
		sections.close();
		return ids;
	}


	Cursor query(Uri uri)
	{
		return context.getContentResolver().query(uri, null, null, null, null);
	}


	static void age(SQLiteDatabase db, String column, long millis)
	{
		ContentValues values = new ContentValues();
		values.put(column, System.currentTimeMillis() - millis);
		// Changes only row 1, the root, setting the column to now minus millis; 31 * 60 * 1000
		// puts it 31 minutes in the past.
		db.update("content_items", values, "_id=1", null);
	}


	static long timeOfRoot(SQLiteDatabase db, String column)
	{
		Cursor c = db.query("content_items", new String[] { column }, "_id=1", null, null, null, null);
		c.moveToFirst();
		long time = c.getLong(0);
		c.close();
		return time;
	}


	static void await(Callable<Boolean> condition) throws Exception
	{
		// Checks every 20 ms for up to 10 s, then asserts once more, so a condition that never
		// holds fails the test instead of returning quietly.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}


	static String column(Cursor cursor, String column)
	{
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			values.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		// Closes the cursor. The list prints as "[a, b]", or "[]" when empty, which is the form
		// the tests compare against.
		return values.toString();
	}
}
