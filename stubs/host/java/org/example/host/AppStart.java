/*
 * THE START, not a test and not part of the app: plays the host's part in Robolectric. It starts the stand-in server
 * (ApiServer on stubs/data), routes the app's https hosts to it, registers the calendar provider stand-in and delivers
 * BOOT_COMPLETED to the manifest's receivers, as Android does at boot. Then it prints the app's account and the
 * calendars it set up, what the app's calendar content provider answers for the catalog root (its sections and their
 * items), and what the app's webcal reader answers for a feed: its events, then its info row.
 * Run: mvn -B -q test -Dtest=AppStart [-Dfeed=<http or webcal URL>]
 */
package org.example.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
			boot(context, server);
			for (Account account : AccountManager.get(context).getAccounts())
			{
				System.out.println("== account " + account.name + " (" + account.type + ")");
			}
			print("calendars", context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null));

			Cursor sections = queryAfterChange(context, CalendarContentContract.ContentItem.getSectionContentUri(context, 0));
			while (sections.moveToNext())
			{
				long section = sections.getLong(sections.getColumnIndex("_id"));
				print("catalog root, section " + sections.getString(sections.getColumnIndex("title")), context.getContentResolver().query(
					CalendarContentContract.Section.getItemContentUri(context, section), new String[] { "wcitem_id", "title", "type", "url" }, null, null, null));
			}
			sections.close();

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
	 * The host's part at boot: the network and the calendar provider are there, then BOOT_COMPLETED reaches the
	 * manifest's receivers.
	 */
	public static void boot(Context context, ApiServer server)
	{
		HttpsRouting.routeTo(server.url(""));
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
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
		Cursor first = context.getContentResolver().query(uri, null, null, null, null);
		if (first != null)
		{
			first.close();
		}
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
