/*
 * THE START, not a test and not part of the app: plays the host's part in Robolectric. It starts the stand-in server
 * (ApiServer on stubs/data) and prints what the app's webcal reader answers for a feed: its events, then its info row.
 * Run: mvn -B -q test -Dtest=AppStart [-Dfeed=<http or webcal URL>]
 */
package org.example.host;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.webcalreader.provider.WebCalReaderContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ApiServer server = new ApiServer(new File("stubs/data"));
		try
		{
			Context context = RuntimeEnvironment.getApplication();
			URI feed = URI.create(System.getProperty("feed", server.url("/feeds/holidays.ics")));

			print("events of " + feed, queryAfterChange(context, WebCalReaderContract.Events.getEventsUri(context, feed, -1)));
			print("feed info", context.getContentResolver().query(WebCalReaderContract.Calendar.getCalendarUri(context, feed), null, null, null, null));
		}
		finally
		{
			server.stop();
		}
	}


	/**
	 * Queries the uri once, which starts the provider's load, and again after the provider's change notification.
	 */
	public static Cursor queryAfterChange(Context context, Uri uri) throws InterruptedException
	{
		final CountDownLatch changed = new CountDownLatch(1);
		context.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				changed.countDown();
			}
		});
		context.getContentResolver().query(uri, null, null, null, null).close();
		changed.await(30, TimeUnit.SECONDS);
		return context.getContentResolver().query(uri, null, null, null, null);
	}


	public static void print(String title, Cursor cursor)
	{
		System.out.println("== " + title);
		if (cursor == null)
		{
			System.out.println("(no cursor)");
			return;
		}
		while (cursor.moveToNext())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); ++i)
			{
				row.append(i == 0 ? "" : ", ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
			}
			System.out.println(row);
		}
		cursor.close();
	}
}
