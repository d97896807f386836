/*
 * Tests the webcal reader provider against a local ApiServer that serves the stubs/data folder and
 * is started fresh for each test. Events and feed info are queried through contract Uris that
 * carry the feed URL and an optional max age. Loads happen in the background, so tests wait with
 * AppStart.queryAfterChange or poll the server's request log. The assertion helpers compare cursor
 * columns by name.
 */
package org.dmfs.android.webcalreader.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.TimeZone;

import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Calendar;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract.Events;
import org.dmfs.webcal.WebCalResource;
import org.example.host.ApiServer;
import org.example.host.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebCalReaderProviderTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;


	@Before
	public void startServer() throws Exception
	{
		// Serves the files of stubs/data on a free loopback port; each test then builds its feed
		// URLs with server.url.
		server = new ApiServer(new File("stubs/data"));
	}


	@After
	public void stopServer()
	{
		server.stop();
	}


	@Test
	public void eventsOfCrlfAndLfFeedsAreStoredAndNotified() throws Exception
	{
		// The http scheme is swapped for webcal, so the provider must map webcal feeds to a
		// fetchable URL. A max age of 60000 ms allows one minute before a reload.
		Cursor events = AppStart.queryAfterChange(context, Events.getEventsUri(context, URI.create(server.url("/feeds/holidays.ics").replace("http", "webcal")), 60000));
		assertEquals(2, events.getCount());
		events.moveToFirst();
		// The all-day event runs exactly one day (1798848000000 - 1798761600000 = 86400000 ms) and
		// is kept in UTC, unlike the timed events below.
		assertEvent(events, "New Year's Day", "The first day of the year, a public holiday.\nOffices are closed.", null, 1798761600000L, 1798848000000L, 1, "UTC");
		events.moveToNext();
		// the wall-clock time of the TZID start is read as UTC, then kept in the device's zone
		assertEvent(events, "Winter Parade", null, "Main Street, Old Town", 1800007200000L, 1800014400000L, 0, TimeZone.getDefault().getID());

		// This feed is requested by its plain http URL, and -1 adds no max age to the Uri.
		events = AppStart.queryAfterChange(context, Events.getEventsUri(context, URI.create(server.url("/feeds/moon_phases.ics")), -1));
		assertEquals(3, events.getCount());
		events.moveToFirst();
		// A point-in-time event: its start and end are equal, so it has zero length.
		assertEvent(events, "Full Moon", null, null, 1798971300000L, 1798971300000L, 0, TimeZone.getDefault().getID());
		// an event without DTEND has no end, a date from 2038 on keeps its time
		events.moveToNext();
		assertTrue(events.isNull(events.getColumnIndex(Events.DTEND)));
		events.moveToNext();
		// A one-hour event (2214133200000 - 2214129600000 = 3600000 ms), after 2038, whose times
		// must survive without overflow.
		assertEvent(events, "Leap Day Moon", null, null, 2214129600000L, 2214133200000L, 0, TimeZone.getDefault().getID());
	}


	@Test
	public void eventsOlderThanMaxAgeAreServedAndReloadedWhenUnchanged() throws Exception
	{
		String feed = server.url("/feeds/holidays.ics");
		Uri uri = Events.getEventsUri(context, URI.create(feed), 60000);
		// The first load fills the cache and records the download time.
		AppStart.queryAfterChange(context, uri).close();

		WebCalResource resource = WebCalResource.get(context, Uri.parse(feed));
		// Backdates the last download by two minutes, which is twice the one-minute max age, so
		// the cached events count as stale.
		resource.setLastDownload(System.currentTimeMillis() - 120000);
		resource.store(context);
		// Stale events are still returned at once; the reload only starts behind this query.
		assertEquals(2, context.getContentResolver().query(uri, null, null, null, null).getCount());

		// the forced reload asks with the cached etag, the server answers 304 and the events stay
		long end = System.currentTimeMillis() + 10000;
		// Polls the request log for up to ten seconds until the newest request was answered with
		// 304.
		while (server.requests.get(server.requests.size() - 1).status != 304 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertEquals(304, server.requests.get(server.requests.size() - 1).status);
		// Gives the provider time to handle the 304 before the events are counted again.
		Thread.sleep(200);
		assertEquals(2, context.getContentResolver().query(uri, null, null, null, null).getCount());
	}


	@Test
	public void feedInfoNamesTheFeedOrTheError() throws Exception
	{
		// This feed names itself and gives a colour.
		assertInfo(server.url("/feeds/holidays.ics"), "Public Holidays", 0xFF3366CC, Calendar.NO_ERROR);
		// This feed gives no name, so the name is the file name with the underscore turned into a
		// space.
		assertInfo(server.url("/feeds/moon_phases.ics"), "moon phases", 0, Calendar.NO_ERROR);
		// An HTML page is reachable but is not a calendar, so no name or colour comes back, only
		// ERROR_DATA.
		assertInfo(server.url("/feeds/not_a_calendar.html"), null, null, Calendar.ERROR_DATA);

		// A loopback server on a free port (port 0) that answers every path with 401 and no body.
		HttpServer locked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		locked.createContext("/", exchange -> {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		locked.start();
		String url = "http://127.0.0.1:" + locked.getAddress().getPort() + "/private.ics";
		assertInfo(url, null, null, Calendar.ERROR_AUTHENTICATION);
		// Once the server is stopped, nothing listens on that port any more, so the same URL now
		// fails with a connection error.
		locked.stop(0);
		assertInfo(url, null, null, Calendar.ERROR_CONNECTION);
	}


	@Test
	public void contractUrisCarryTheFeedUrl()
	{
		URI feed = URI.create("webcal://example.com/cal.ics?x=1");
		Uri events = Events.getEventsUri(context, feed, 120000);
		// The whole feed URL is encoded into one path segment, and the max age travels as the
		// max_age query parameter.
		assertEquals("content://org.example.calendarcontent.webcalreaderprovider/events/" + Uri.encode(feed.toString()) + "?max_age=120000", events.toString());
		// A negative max age leaves the parameter out entirely.
		assertNull(Events.getEventsUri(context, feed, -1).getQueryParameter(WebCalReaderContract.PARAM_MAX_AGE));
		// getLastPathSegment decodes the segment, so the feed URL comes back unchanged.
		assertEquals(feed.toString(), Calendar.getCalendarUri(context, feed).getLastPathSegment());
		assertEquals("vnd.android.cursor.item/vnd.org.dmfs.webcalreader.calendar", context.getContentResolver().getType(Calendar.getCalendarUri(context, feed)));
	}


	private void assertInfo(String url, String name, Integer color, int error)
	{
		Cursor info = context.getContentResolver().query(Calendar.getCalendarUri(context, URI.create(url)), null, null, null, null);
		assertTrue(info.moveToFirst());
		assertEquals(name, info.getString(info.getColumnIndex(Calendar.NAME)));
		// The colour is turned into null when the column is null, so a missing colour can be
		// compared as the expected null Integer.
		assertEquals(color, info.isNull(info.getColumnIndex(Calendar.COLOR)) ? null : info.getInt(info.getColumnIndex(Calendar.COLOR)));
		assertEquals(error, info.getInt(info.getColumnIndex(Calendar.ERROR_CODE)));
		info.close();
	}


	/**
	 * Checks the row the cursor points at; the caller positions the cursor first.
	 */
	private static void assertEvent(Cursor events, String title, String description, String location, long start, long end, int allDay, String timeZone)
	{
		assertEquals(title, events.getString(events.getColumnIndex(Events.TITLE)));
		assertEquals(description, events.getString(events.getColumnIndex(Events.DESCRIPTION)));
		assertEquals(location, events.getString(events.getColumnIndex(Events.LOCATION)));
		assertEquals(start, events.getLong(events.getColumnIndex(Events.DTSTART)));
		assertEquals(end, events.getLong(events.getColumnIndex(Events.DTEND)));
		assertEquals(allDay, events.getInt(events.getColumnIndex(Events.IS_ALLDAY)));
		assertEquals(timeZone, events.getString(events.getColumnIndex(Events.TIMZONE)));
	}
}
