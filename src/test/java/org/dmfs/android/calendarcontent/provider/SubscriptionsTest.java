/*
 * Runs the calendar content provider under Robolectric with its payment gate. Without an unlock,
 * subscriptions are hidden and their Android calendars are removed; a free trial or a store
 * purchase shows up in the payment status instead. Purchases and store availability are set on the
 * static BillingHelper, and resetStore clears them after each test so no unlock carries into the
 * next one. The helpers read the Android calendars table and the app's default shared preferences,
 * which hold the user id, the registered-purchase flag and the stored unlock signature. The
 * context, server, query, column, posts and await helpers are inherited from ProviderTesting.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;

import java.net.URLEncoder;

import org.dmfs.android.billing.iab.BillingHelper;
import org.dmfs.android.billing.iab.ProductDetails;
import org.dmfs.android.billing.iab.Purchase;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.webcalreader.provider.WebCalReaderContract;
import org.example.host.ApiServer;
import org.example.host.AppStart;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends ProviderTesting
{
	/**
	 * Product id under which test purchases are added; it is also URL-encoded into the sales path
	 * that the purchase report is posted to.
	 */
	private static final String PRODUCT = "com.teldavo.subscription.google.calendars";


	/**
	 * BillingHelper keeps its state statically, so purchases are cleared here or they would unlock
	 * the next test. The store is made available again because the purchase test switches it off.
	 */
	@After
	public void resetStore()
	{
		BillingHelper.clearPurchases();
		BillingHelper.setStoreAvailable(true);
	}


	@Test
	public void lockedSubscriptionsAreDisabledAndLoseTheirCalendars() throws Exception
	{
		// With no purchase and no trial, the add still creates one Android calendar at first. The
		// next query of the subscriptions removes it again.
		Uri subscription = SubscribedCalendars.addCalendar(context, itemsOfRoot().get("Public Holidays"), "Holidays", 0xFFCC3333);
		assertEquals(1, calendars().getCount());

		// Querying the locked subscriptions returns no rows, and that query is also what drops the
		// mirrored calendar checked on the next line.
		assertEquals(0, query(SubscribedCalendars.getContentUri(context)).getCount());
		assertEquals(0, calendars().getCount());
		assertEquals(null, SubscribedCalendars.getCalendarUrl(context, subscription));

		// the inventory read at the start holds for two hours, a later purchase shows on a forced refresh only
		BillingHelper.addPurchase(PRODUCT, new Purchase("{}", "store signature"), new ProductDetails("EUR", 4.5f, "4,50 €"));
		// Loads a section without forcing a refresh. The sleep gives any background work time to
		// finish, so the empty payment status shows that the purchase added after the start was
		// not picked up.
		query(ContentItem.getSectionContentUri(context, 0)).close();
		Thread.sleep(300);
		assertEquals(0, query(PaymentStatus.getContentUri(context)).getCount());
	}


	@Test
	public void freeTrialUnlocksSubscriptionsThatAreMirroredAsCalendars() throws Exception
	{
		// Taken before the trial starts so that the expiry check below has a lower bound.
		long start = System.currentTimeMillis();
		PaymentStatus.enableFreeTrial(context);
		Cursor status = query(PaymentStatus.getContentUri(context));
		assertTrue(status.moveToFirst());
		assertEquals(PaymentStatus.PAYMENT_PROCESSOR_FREE_TRIAL, status.getString(1));
		// The trial must end one hour (3600000 ms) after it starts: no earlier than start plus an
		// hour and no later than now plus an hour.
		assertTrue(status.getLong(2) >= start + 3600000 && status.getLong(2) <= System.currentTimeMillis() + 3600000);

		long holidays = itemsOfRoot().get("Public Holidays");
		Uri subscription = SubscribedCalendars.addCalendar(context, holidays, "Holidays", 0xFFCC3333);
		// calendarRows prints name/colour/sync1/sync-events/sync-id. The colour is concatenated as
		// a signed int, so 0xFFCC3333 appears as -3394765; the sync id is the subscription Uri.
		assertEquals("[Holidays/" + 0xFFCC3333 + "/holidays/1/" + subscription + "]", calendarRows());
		// The expected subscription URL is the feed URL from the catalog with the user id from the
		// preferences appended as the u parameter.
		String url = server.url("/feeds/holidays.ics?id=11") + "&u=" + preferences().getString("UID", null);
		assertEquals("[" + url + "]", column(query(SubscribedCalendars.getContentUri(context)), "url"));

		ContentValues values = new ContentValues();
		values.put("calendar_name", "Feiertage");
		values.put("calendar_color", 0xFF336699);
		// An alarm of 15 is carried in the feed URL: it appears as al=15, inserted just before the
		// u parameter.
		values.put("alarm", "15");
		assertTrue(SubscribedCalendars.updateCalendar(context, subscription, values));
		assertEquals("[Feiertage/" + 0xFF336699 + "/holidays/1/" + subscription + "]", calendarRows());
		assertEquals("[" + url.replace("&u=", "&al=15&u=") + "]", column(query(SubscribedCalendars.getContentUri(context)), "url"));

		assertTrue(SubscribedCalendars.disableCalendar(context, subscription));
		assertEquals(0, calendars().getCount());
		// Adding the same item again after a disable returns the same subscription Uri and brings
		// its calendar back, rather than creating a second subscription.
		assertEquals(subscription, SubscribedCalendars.addCalendar(context, holidays, "Holidays", 0xFFCC3333));
		assertEquals(1, calendars().getCount());
		assertTrue(SubscribedCalendars.delCalendar(context, subscription));
		assertEquals(0, calendars().getCount());
		assertEquals(0, query(SubscribedCalendars.getContentUri(context)).getCount());
	}


	@Test
	public void aPurchaseUnlocksWithAStoredSignatureAndIsReportedOnce() throws Exception
	{
		BillingHelper.addPurchase(PRODUCT, new Purchase("{\"orderId\":\"7\"}", "store signature"), new ProductDetails("EUR", 4.5f, "4,50 €"));
		// Only a forced refresh reads the newly added purchase; a plain status query would keep
		// the inventory read earlier.
		Uri refresh = PaymentStatus.getContentUri(context).buildUpon().appendQueryParameter(PaymentStatus.PARAM_FORCE_REFRESH, "true").build();
		assertEquals("[Google]", column(query(refresh), PaymentStatus.PAYMENT_PROCESSOR));

		final String sales = "/sales_stats?identifier=" + URLEncoder.encode(PRODUCT, "UTF-8");
		// The sale is reported in the background, so the test polls until exactly one POST has
		// reached the sales path and the preferences mark the purchase as registered.
		await(() -> posts(sales) == 1 && preferences().getBoolean("registered_purchase", false));
		JSONObject sale = null;
		// Keeps the body of the last request to the sales path; earlier matches are overwritten.
		for (ApiServer.Request request : server.requests)
		{
			sale = request.uri.startsWith(sales) ? new JSONObject(request.body) : sale;
		}
		// The receipt is the purchase JSON in Base64 without line breaks, so it compares byte for
		// byte.
		assertEquals(Base64.encodeToString("{\"orderId\":\"7\"}".getBytes(), Base64.NO_WRAP), sale.getString("receipt"));
		assertEquals("4.5/EUR/4,50 €", sale.getString("price") + "/" + sale.getString("priceLocale") + "/" + sale.getString("formattedPrice"));
		// A second forced refresh with the same purchase must not report the sale again; the count
		// stays at one.
		query(refresh).close();
		assertEquals(1, posts(sales));

		// the next start of the app can't reach the store: the stored unlock counts while its signature matches
		BillingHelper.clearPurchases();
		BillingHelper.setStoreAvailable(false);
		// Creates the provider again to act as a fresh app start. Only the stored unlock can then
		// supply the Google status, because the store is unreachable.
		Robolectric.setupContentProvider(CalendarContentProvider.class, CalendarContentContract.getUriProvider(context).authority);
		assertEquals("[Google]", column(query(PaymentStatus.getContentUri(context)), PaymentStatus.PAYMENT_PROCESSOR));
		// Overwriting the stored signature makes the stored unlock fail its check, so the status
		// comes back empty.
		preferences().edit().putString("unlocked_signature", "forged").commit();
		assertEquals(0, query(PaymentStatus.getContentUri(context)).getCount());
	}


	@Test
	public void theReaderServesTheFeedOfASubscribedCalendar() throws Exception
	{
		PaymentStatus.enableFreeTrial(context);
		// A free trial is started first because, without it, the subscription would be removed and
		// the reader would have no feed to serve.
		Uri subscription = SubscribedCalendars.addCalendar(context, itemsOfRoot().get("Public Holidays"), "Holidays", 0);

		// The reader accepts the subscription Uri in place of a feed URL, and -1 leaves out the
		// max age.
		Cursor events = AppStart.queryAfterChange(context, WebCalReaderContract.Events.getEventsUri(context, subscription, -1));
		assertEquals("[New Year's Day, Winter Parade]", column(events, "title"));
		// The calendar Uri resolved from the subscription ends in the feed URL with the user id
		// appended.
		assertTrue(WebCalReaderContract.Calendar.getCalendarUri(context, subscription).getLastPathSegment().startsWith(server.url("/feeds/holidays.ics?id=11&u=")));
		// A subscription id with no row behind it is rejected while the events Uri is being built.
		assertThrows(IllegalArgumentException.class, () -> WebCalReaderContract.Events.getEventsUri(context, SubscribedCalendars.getItemContentUri(context, 99), -1));
	}


	/**
	 * Every row of the Android calendars table as the provider sees it.
	 */
	private Cursor calendars()
	{
		return query(CalendarContract.Calendars.CONTENT_URI);
	}


	/**
	 * The name, colour, category, sync state and URL of the Android calendars.
	 */
	private String calendarRows()
	{
		Cursor c = calendars();
		StringBuilder rows = new StringBuilder("[");
		while (c.moveToNext())
		{
			rows.append(c.getString(c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME))).append('/')
				.append(c.getInt(c.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR))).append('/')
				.append(c.getString(c.getColumnIndex(CalendarContract.Calendars.CAL_SYNC1))).append('/')
				.append(c.getInt(c.getColumnIndex(CalendarContract.Calendars.SYNC_EVENTS))).append('/')
				.append(c.getString(c.getColumnIndex(CalendarContract.Calendars._SYNC_ID)));
		}
		c.close();
		return rows.append(']').toString();
	}


	private SharedPreferences preferences()
	{
		// The app's default preferences file: the package name plus "_preferences", opened in
		// private mode (0).
		return context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
	}
}
