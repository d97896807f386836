/*
 * Exercises the catalog provider after ProviderTesting has booted the app: the root page fetched
 * for the device locale, when it is fetched again, sub pages and their items, starring,
 * most-popular lists, icon caching, and analytics batches posted to the server. Tests read through
 * the provider's URIs and check the requests that ApiServer recorded. Row 1 of content_items is
 * the root, and tests shift its time columns with age to force a refetch or a retry.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;
import com.teldavo.analytics.Analytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Icon;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscriptionId;
import org.example.host.ApiServer;
import org.example.host.AppStart;
import org.example.host.HttpsRouting;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends ProviderTesting
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rootIsFetchedForTheDevicesLanguageAndLocation() throws Exception
	{
		// Section 0 lists the root's sections; the request carries Robolectric's default en/US
		// locale and an empty token.
		assertEquals("[Holidays, More]", column(AppStart.queryAfterChange(context, ContentItem.getSectionContentUri(context, 0)), "title"));
		ApiServer.Request request = server.requests.get(server.requests.size() - 1);
		assertEquals("/pages/start?locale=en&location=US", request.uri);
		assertEquals("Token token=\"\"", request.authorization);
		// The root response also stores the subscription id.
		assertEquals("com.teldavo.subscription.google.calendars", SubscriptionId.getSubscriptionId(context));
	}


	@Test
	public void rootIsRefetchedWhenStaleOrFailedAndKeptWhenUnchanged() throws Exception
	{
		// Loads the root once, then opens the database directly to move its time columns.
		AppStart.queryAfterChange(context, ContentItem.getSectionContentUri(context, 0)).close();
		final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

		// Backdating the download by 31 minutes makes the next query fetch again; the server
		// answers 304 and the download time is renewed, so the cached content stays.
		age(db, "last_download_time", 31 * 60 * 1000);
		query(ContentItem.getSectionContentUri(context, 0)).close();
		await(() -> server.requests.get(server.requests.size() - 1).status == 304);
		await(() -> timeOfRoot(db, "last_download_time") > System.currentTimeMillis() - 60000);

		// With the server stopped the refetch fails and last_fail_time is set, yet the cached
		// titles are still served.
		server.stop();
		age(db, "last_download_time", 31 * 60 * 1000);
		query(ContentItem.getSectionContentUri(context, 0)).close();
		await(() -> timeOfRoot(db, "last_fail_time") > 0);
		assertEquals("[Holidays, More]", column(query(ContentItem.getSectionContentUri(context, 0)), "title"));

		// A new server takes the stopped one's place, and the field is reassigned so the teardown
		// stops it. Backdating the failure by 11 seconds lets the next query retry, and success
		// resets last_fail_time to -1.
		server = start();
		HttpsRouting.routeTo(server.url(""));
		age(db, "last_fail_time", 11 * 1000);
		query(ContentItem.getSectionContentUri(context, 0)).close();
		await(() -> timeOfRoot(db, "last_fail_time") == -1);

		// a changed root without its second section and the items of the first shrinks to that
		String root = Files.readString(Paths.get("stubs/data/pages/start.json"));
		// (?s) lets the dot match line breaks, so everything from the first "items" key to the end
		// is replaced by an empty items array and the closing brackets.
		Files.writeString(folder.newFolder("pages").toPath().resolve("start.json"), root.replaceAll("(?s)\"items\".*", "\"items\": [] } ] }"));
		server.stop();
		// Serves only the changed pages/start.json from the temporary folder.
		server = new ApiServer(folder.getRoot());
		HttpsRouting.routeTo(server.url(""));
		age(db, "last_download_time", 31 * 60 * 1000);
		query(ContentItem.getSectionContentUri(context, 0)).close();
		// Polls until the root lists only Holidays, then checks that this section has no items
		// left.
		await(() -> "[Holidays]".equals(column(query(ContentItem.getSectionContentUri(context, 0)), "title")));
		Cursor sections = query(ContentItem.getSectionContentUri(context, 0));
		sections.moveToFirst();
		assertEquals(0, query(Section.getItemContentUri(context, sections.getLong(sections.getColumnIndex("_id")))).getCount());
	}


	@Test
	public void subPagesSectionItemsAndItemsAreServed() throws Exception
	{
		// The ids come from itemsOfRoot, keyed by item title.
		long sky = itemsOfRoot().get("Sky");
		Cursor sections = AppStart.queryAfterChange(context, ContentItem.getSectionContentUri(context, sky));
		assertTrue(sections.moveToFirst());
		assertEquals("Moon", sections.getString(sections.getColumnIndex("title")));
		long moon = sections.getLong(sections.getColumnIndex("_id"));
		sections.close();

		Cursor items = query(Section.getItemContentUri(context, moon));
		assertTrue(items.moveToFirst());
		// wcitem_id in a section's item rows is the id used in an item URI.
		Cursor item = query(ContentItem.getItemContentUri(context, items.getLong(items.getColumnIndex("wcitem_id"))));
		assertTrue(item.moveToFirst());
		// the page gives this item a section_title and no name
		assertEquals("Moon Phases", item.getString(item.getColumnIndex(ContentItem.TITLE)));
		assertEquals("calendar", item.getString(item.getColumnIndex(ContentItem.TYPE)));
		assertEquals("misc", item.getString(item.getColumnIndex(ContentItem.CATEGORY)));
		// The feed URL is built on the test server's address.
		assertEquals(server.url("/feeds/moon_phases.ics?id=21"), item.getString(item.getColumnIndex(ContentItem.URL)));
	}


	@Test
	public void onlyCalendarItemsAreStarred() throws Exception
	{
		Map<String, Long> items = itemsOfRoot();
		long holidays = items.get("Public Holidays");
		// setStarred returns the rows changed: 1 for a calendar item and 0 for the page Sky.
		// Updating any other column throws, and the starred list holds only the calendar item.
		assertEquals(1, ContentItem.setStarred(context, holidays, true));
		assertEquals(0, ContentItem.setStarred(context, items.get("Sky"), true));
		final ContentValues title = new ContentValues();
		title.put("title", "x");
		assertThrows(UnsupportedOperationException.class, () -> context.getContentResolver().update(ContentItem.getItemContentUri(context, holidays), title, null,
			null));
		assertEquals("[Public Holidays]", column(query(ContentItem.getStarredItemsContentUri(context)), "title"));
	}


	@Test
	public void mostPopularListsAtMostNPages() throws Exception
	{
		assertEquals("[Sky, Sport]", column(query(ContentItem.getMostPopularContentUri(context, 5)), "title"));
		// A limit of 5 still sends top=15 to the server, and both pages come back; a limit of 1
		// keeps only Sky.
		assertTrue(server.requests.get(server.requests.size() - 1).uri.startsWith("/pages?top=15&"));
		assertEquals("[Sky]", column(query(ContentItem.getMostPopularContentUri(context, 1)), "title"));
	}


	@Test
	public void iconsAreDownloadedShrunkAndCachedOnlyWhenBlocking() throws Exception
	{
		// The root row (id 1) gives the icon id.
		AppStart.queryAfterChange(context, ContentItem.getSectionContentUri(context, 0)).close();
		Cursor root = query(ContentItem.getItemContentUri(context, 1));
		root.moveToFirst();
		long icon = root.getLong(root.getColumnIndex(ContentItem.ICON_ID));

		// A non-blocking read of an icon not yet cached throws; a blocking read downloads it and
		// caches it.
		assertThrows(FileNotFoundException.class, () -> Icon.getIcon(context, icon, false));
		AssetFileDescriptor file = Icon.getIcon(context, icon, true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new FileInputStream(file.getFileDescriptor()), null, options);
		// Decodes only the bounds to check that the stored image was shrunk to a width of 96.
		assertEquals(96, options.outWidth);
		file.close();
		// A later non-blocking read makes no new request, so it is served from the cache.
		int requests = server.requests.size();
		Icon.getIcon(context, icon, false).close();
		assertEquals(requests, server.requests.size());
	}


	@Test
	public void analyticsBatchesAreSentAndConfirmedOrKept() throws Exception
	{
		// Drains leftover hits so the payload count below is exact.
		Analytics.confirmSent(Analytics.lockAllHits());
		Analytics.enable();
		try
		{
			query(PaymentStatus.getContentUri(context)).close();
			// the 20th and 21st hits ask for a send each while the lock is held: the first send takes all, the second finds none
			Analytics.lockAllHits();
			for (int i = 0; i < 21; ++i)
			{
				Analytics.screen("screen " + i, null, null);
			}
			// Once the lock is released, the pending sends run; the whole batch of 21 arrives in a
			// single POST to /collect/.
			Analytics.unlockHits();
			await(() -> posts("/collect/") == 1);
			JSONObject payload = new JSONObject(server.requests.get(server.requests.size() - 1).body);
			JSONObject system = payload.getJSONObject("system");
			assertEquals(21, payload.getJSONArray("hits").length());
			// The system values come from the app's package, its version name and code, and the
			// Robolectric Build.PRODUCT.
			assertEquals("en/US/org.example.calendarcontent/1.0/1/" + Build.PRODUCT, system.getString("language") + "/" + system.getString("country") + "/"
				+ system.getString("appBundleIdentifier") + "/" + system.getString("appVersion") + "/" + system.getString("deviceHardwareModel"));
			assertTrue(system.getString("screenResolution").matches("\\d+x\\d+"));
			// every send released the lock: another thread takes it
			assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> {
				int left = Analytics.lockAllHits().size();
				Analytics.unlockHits();
				return left;
			}).get(10, TimeUnit.SECONDS));

			// a failing server leaves the hits for the next batch
			final int[] failed = new int[1];
			// A loopback server on a free port that answers 500 to every request and counts them.
			HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			failing.createContext("/", exchange -> {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				failed[0]++;
			});
			failing.start();
			HttpsRouting.routeTo("http://127.0.0.1:" + failing.getAddress().getPort());
			// The session-end hit is sent to the failing server; afterwards it is still queued,
			// and the test confirms it to leave the queue empty.
			Analytics.sessionEnd();
			await(() -> failed[0] == 1);
			List hits = Analytics.lockAllHits();
			assertEquals(1, hits.size());
			Analytics.confirmSent(hits);
			failing.stop(0);
		}
		finally
		{
			// Turns recording off even when an assertion fails, so later tests start with it off.
			Analytics.disable();
		}
	}
}
