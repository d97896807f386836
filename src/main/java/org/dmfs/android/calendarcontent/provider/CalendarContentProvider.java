/*
 * Serves content items, sections, icons, subscribed calendars and payment status through a
 * UriMatcher built in onCreate, backed by the SQLite database from DatabaseHelper. A query for an
 * item's sections returns what is stored and, when the row is missing or stale, queues a page sync
 * on a thread pool; a shared set of pending URLs stops the same page from being queued twice, and
 * observers are notified once the sync finishes. Rows in subscribed_calendars are mirrored into
 * the Android calendar of the provider's account by syncCalendar and syncSubscribedCalendars.
 * Calendar access is gated by isUnlocked, which combines the billing inventory from loadInventory,
 * a stored hashed unlock record that expires after 30 days, and a one-hour free trial. initLicense
 * must run, and its setup callback must report success, before any inventory load happens.
 */
package org.dmfs.android.calendarcontent.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.teldavo.analytics.Analytics;
import com.teldavo.analytics.hits.SystemInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.billing.iab.BillingException;
import org.dmfs.android.billing.iab.BillingHelper;
import org.dmfs.android.billing.iab.BillingResult;
import org.dmfs.android.billing.iab.Inventory;
import org.dmfs.android.billing.iab.ProductDetails;
import org.dmfs.android.billing.iab.Purchase;
import org.dmfs.android.calendarcontent.license.AccountHelper;
import org.dmfs.android.calendarcontent.license.BitmapResizer;
import org.dmfs.android.calendarcontent.license.ByteAccumulator;
import org.dmfs.android.calendarcontent.license.CursorUtils;
import org.dmfs.android.calendarcontent.license.ObfuscaterInitializer;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscriptionId;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.secrets.SecretCallback;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.calendar.CalendarAdapter;
import org.dmfs.http.EtagUtils;
import org.dmfs.log.Logger;
import org.dmfs.sync.SyncHelper;

/**
 * A content provider to access the content items.
 */
public final class CalendarContentProvider extends ContentProvider implements Analytics.BatchListener, BillingHelper.OnSetupFinishedListener
{

	/**
	 * preference key of the content location as set by the user.
	 */
	private final static String PREFERENCE_LOCATION = "content_location";

	/**
	 * TAG for log cat
	 */
	private static final String TAG = "CalendarProvider";

	/**
	 * Match codes returned by mUriMatcher; only their distinctness matters to the switch
	 * statements, so the gaps between values have no meaning.
	 */
	private static final int URI_ICON_ID = 1;
	private static final int URI_ITEM_ID = 3;
	private static final int URI_SECTION_ID = 4;
	private static final int URI_ITEM_SECTIONS = 6;
	private static final int URI_SECTION_ITEMS = 7;
	private static final int URI_SUBSCRIPTION_CALENDARS = 11;
	private static final int URI_SUBSCRIBED_CALENDAR_ID = 12;
	private static final int URI_STARRED_ITEMS = 15;
	private static final int URI_MOST_POPULAR = 17;
	private static final int URI_PAYMENT_STATUS = 18;
	private static final int URI_SUBSCRIPTION_ID = 19;

	/**
	 * Built in onCreate; every query, insert, update, delete, openAssetFile and getType dispatches
	 * on its result.
	 */
	private UriMatcher mUriMatcher;
	private SQLiteDatabase mDatabase;
	private Executor mExecutor;
	/**
	 * Static, so all provider instances in the process share it; it holds the URLs that are queued
	 * or downloading, is filled by scheduleItemFetch and emptied by the worker, and query uses it
	 * to tell "still loading" apart from "nothing to show".
	 */
	private static final Set<String> pendingDownloads = Collections.synchronizedSet(new HashSet<String>());
	private File mCacheDir;
	private AbstractServiceHelper mServiceHelper;
	private ContentResolver mContentResolver;
	private Account mAccount;

	/**
	 * Time in ms of the last successful inventory query; the inventory counts as fresh for two
	 * hours after it, and the value stays 0 until the first success.
	 */
	private long lastRefreshTime = 0;
	private Inventory mInventory;
	/**
	 * True only while loadInventory runs; query then treats calendars as unlocked, so they are not
	 * disabled while mInventory is being replaced.
	 */
	private boolean mIsInventoryUpdate = false;
	private UriProvider mUriProvider;
	private BillingHelper mLicenseChecker;
	private DatabaseHelper mDbHelper;

	private String mLocation;
	private SharedPreferences mPreferences;

	/**
	 * Set by onSetupFinished; refreshInventory and loadInventory return without loading while it
	 * is false.
	 */
	private boolean mIsLicenseReady = false;
	/**
	 * Result of the last loadTopItems call, kept so a later request for the same or fewer top
	 * items is served from a prefix without calling the service helper.
	 */
	private List mCachedItems;

	/**
	 * Empty unless onCreate finds the string resource; used when the user has stored no location
	 * preference.
	 */
	private String mDefaultLocation = "";
	private Resources mResources;


	@Override
	public boolean onCreate()
	{
		Logger.setLevel(Log.VERBOSE);
		Context context = getContext();
		mDbHelper = new DatabaseHelper(context);
		// onCreate's return value depends on this database being non-null.
		mDatabase = mDbHelper.getWritableDatabase();
		mContentResolver = context.getContentResolver();

		ObfuscaterInitializer.init();

		// The authority comes from the contract's UriProvider, so every pattern below follows the
		// host app's authority; '#' matches only a numeric segment, which is why the later
		// parseLong calls on the last segment do not fail.
		mUriProvider = CalendarContentContract.getUriProvider(context);
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(mUriProvider.authority, "contentitem/#", URI_ITEM_ID);
		// UriMatcher compares segment by segment, so the literal "sections" and "starred" paths do
		// not collide with the numeric "contentitem/#" pattern.
		mUriMatcher.addURI(mUriProvider.authority, "contentitem/sections/#", URI_ITEM_SECTIONS);
		mUriMatcher.addURI(mUriProvider.authority, "contentitem/starred", URI_STARRED_ITEMS);
		mUriMatcher.addURI(mUriProvider.authority, "contentitem/most_popular/#", URI_MOST_POPULAR);
		mUriMatcher.addURI(mUriProvider.authority, "section/#", URI_SECTION_ID);
		mUriMatcher.addURI(mUriProvider.authority, "section/items/#", URI_SECTION_ITEMS);
		mUriMatcher.addURI(mUriProvider.authority, "subscribed_calendars", URI_SUBSCRIPTION_CALENDARS);

		mUriMatcher.addURI(mUriProvider.authority, "subscribed_calendars/#", URI_SUBSCRIBED_CALENDAR_ID);
		mUriMatcher.addURI(mUriProvider.authority, "icon/#", URI_ICON_ID);
		mUriMatcher.addURI(mUriProvider.authority, "payment_status", URI_PAYMENT_STATUS);
		mUriMatcher.addURI(mUriProvider.authority, "subscription_id", URI_SUBSCRIPTION_ID);

		// With an unbounded LinkedBlockingQueue the executor only adds threads beyond the core one
		// when the queue refuses a task, which never happens here, so page fetches, inventory
		// loads, sale reports and analytics run one after another on a single worker.
		mExecutor = new ThreadPoolExecutor(1, 4, 5 * 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		mServiceHelper = AbstractServiceHelper.getInstance(context, mDatabase);

		mCacheDir = context.getCacheDir();

		mResources = context.getResources();
		// getIdentifier returns 0 when the app defines no such resource, and mDefaultLocation then
		// stays empty.
		int defaultLocationId = mResources.getIdentifier("org_dmfs_android_calendarcontent_default_location", "string", context.getPackageName());
		if (defaultLocationId != 0)
		{
			mDefaultLocation = mResources.getString(defaultLocationId);
		}

		// MODE_MULTI_PROCESS makes the provider re-read values written by the app's other
		// processes, such as the location setting the user changes in the UI.
		mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		mLocation = mPreferences.getString(PREFERENCE_LOCATION, mDefaultLocation);

		// When the helper returns null, the Android calendars are rebuilt from the subscribed rows
		// in the database.
		if (AccountHelper.getOrCreateAccount(context, false) == null)
		{
			// no account yet, make sure the calendars are set up
			Logger.info(TAG, "no account found, checking calendars");
			// mAccount must be set before syncSubscribedCalendars, which reads the account's name
			// and type.
			mAccount = AccountHelper.getAccount(context);
			syncSubscribedCalendars();
		}
		else
		{
			mAccount = AccountHelper.getAccount(context);
		}

		// Registers for analytics batch callbacks and starts the asynchronous billing setup;
		// onSetupFinished later marks the license ready and triggers the first inventory load.
		Analytics.setListener(this);
		initLicense();

		return mDatabase != null;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor result = null;
		// One timestamp serves all freshness checks and the free-trial comparison of this call.
		long now = System.currentTimeMillis();
		long itemId = 0;
		Locale locale;

		switch (mUriMatcher.match(uri))
		{
			case URI_ITEM_ID:
				itemId = Long.parseLong(uri.getLastPathSegment());
				result = mDatabase.query("content_items", projection, "_id=?", new String[] { Long.toString(itemId) }, null, null, null);
				break;

			// Builds a single-row cursor from the value stored in preferences, which is null when
			// none was ever saved; a projection column other than _id and subscription_id throws.
			case URI_SUBSCRIPTION_ID:
			{
				if (projection == null)
				{
					projection = SubscriptionId.DEFAULT_PROJECTION;
				}

				// load the subscription id from preferences
				String subscriptionId = mPreferences.getString("com.teldavo.current_subscription_id", null);

				MatrixCursor resultCursor = new MatrixCursor(projection, 1);
				MatrixCursor.RowBuilder builder = resultCursor.newRow();
				for (String column : projection)
				{
					if ("_id".equals(column))
					{
						builder.add(0);
					}
					else if ("subscription_id".equals(column))
					{
						builder.add(subscriptionId);
					}
					else
					{
						throw new IllegalArgumentException("unkown column " + column);
					}
				}

				result = resultCursor;
				break;
			}

			case URI_ITEM_SECTIONS:
			{
				// Does not block: it only queues an inventory load when the last one is older than
				// two hours.
				refreshInventory(false);

				// refresh the content item first, then return the result below
				itemId = Long.parseLong(uri.getLastPathSegment());
				String url = null;
				// Item id 0 stands for the root page, whose URL is built from language and
				// location rather than looked up by id.
				if (itemId == 0)
				{
					// a root item
					locale = Locale.getDefault();
					// languageChanged is true when the stored location differs from the cached
					// mLocation; the cache is updated right after, so one change forces only one
					// refetch.
					boolean languageChanged = true;
					if (TextUtils.equals(mLocation, mPreferences.getString(PREFERENCE_LOCATION, mDefaultLocation)))
					{
						languageChanged = false;
					}
					mLocation = mPreferences.getString(PREFERENCE_LOCATION, mDefaultLocation);
					String location = mLocation;
					// Fallback order is stored preference, then default resource, then device
					// country; for example, with neither of the first two and locale de_AT, "AT"
					// is used.
					if (TextUtils.isEmpty(location))
					{
						// fall back to the default location or the device's country
						if (TextUtils.isEmpty(mDefaultLocation))
						{
							location = locale.getCountry();
						}
						else
						{
							location = mDefaultLocation;
						}

					}
					// fetch the root
					url = mServiceHelper.getStartPageUrl(locale.getLanguage(), location);
					// The root row is found by its URL because its database id is only known after
					// the first fetch stored it.
					Cursor c = mDatabase.query("content_items", new String[] { "_id", "etag", "url", "last_download_time", "last_fail_time", "locale" },
						"url=?", new String[] { url }, null, null, null);

					try
					{
						// A first visit to the root both fetches the page and rebuilds the Android
						// calendars from the database.
						if (c.getCount() < 1)
						{
							// the item is not in the database yet
							scheduleItemFetch(uri, 0, url, null);
							// sync the subscriptions
							syncSubscribedCalendars();
						}
						else
						{
							c.moveToFirst();
							// itemId is replaced by the stored row id, so the sections query below
							// reads the root's sections rather than those of id 0.
							itemId = c.getInt(0);
							String etag = c.getString(1);
							long lastDownloadTime = c.getLong(3);
							long lastFailTime = c.getLong(4);
							String savedLocale = c.getString(5);

							// schedule a new download if the content is older than 30 minutes but no failure
							// or an old failure (older than 10 seconds) occured
							if (lastFailTime < 0 && lastDownloadTime + 30 * 60 * 1000 < now || lastFailTime >= 0 && lastFailTime + 10 * 1000 < now
								|| !TextUtils.equals(savedLocale, Locale.getDefault().getLanguage()) || languageChanged)
							{
								scheduleItemFetch(uri, 0, url, etag);
							}
						}
					}
					finally
					{
						c.close();
					}
				}
				else
				{
					Cursor c = mDatabase.query("content_items", new String[] { "etag", "url", "last_download_time", "last_fail_time", "locale" }, "_id=?",
						new String[] { Long.toString(itemId) }, null, null, null);

					try
					{
						// For a non-root item the stored URL and etag come from its row, and the
						// etag lets the service helper skip unchanged pages.
						if (c.moveToFirst())
						{
							url = c.getString(1);
							String etag = c.getString(0);
							long lastDownloadTime = c.getLong(2);
							long lastFailTime = c.getLong(3);
							String savedLocale = c.getString(4);
							c.close();

							// schedule a new download if the content is older than 30 minutes but no failure occured
							// or an old failure (older than 10 seconds) occured
							if (lastFailTime < 0 && lastDownloadTime + 30 * 60 * 1000 < now || lastFailTime >= 0 && lastFailTime + 10 * 1000 < now
								|| !TextUtils.equals(savedLocale, Locale.getDefault().getLanguage()))
							{
								scheduleItemFetch(uri, itemId, url, etag);
							}
						}
						else
						{
							// the item is not in the database yet
							locale = Locale.getDefault();
							String location = mLocation;
							if (TextUtils.isEmpty(location))
							{
								// fall back to the default location or the device's country
								if (TextUtils.isEmpty(mDefaultLocation))
								{
									location = locale.getCountry();
								}
								else
								{
									location = mDefaultLocation;
								}
							}
							// An id that is not stored yet gets its page URL built from the id,
							// language and location, with the same location fallback as the root.
							url = mServiceHelper.getPageUrl(itemId, locale.getLanguage(), location);
							scheduleItemFetch(uri, itemId, url, null);
						}
					}
					finally
					{
						c.close();
					}
				}

				// load the sections for this item
				result = mDatabase.query("sections", projection, "parent_item=?", new String[] { Long.toString(itemId) }, null, null, null);
				// null rather than an empty cursor is returned only when no download is pending
				// for the URL and no sections exist, for example after a fetch failed or produced
				// nothing, so callers must handle a null cursor.
				if (!pendingDownloads.contains(url) && result.getCount() == 0)
				{
					// data requested and no download pending -> nothing to show.
					result.close();
					result = null;
				}

				break;
			}
			case URI_SECTION_ITEMS:
			{
				// return all items in a section
				long sectionId = Long.parseLong(uri.getLastPathSegment());
				// The caller's selection is wrapped in parentheses so an OR inside it cannot
				// escape the section filter; the id is a number parsed from the path, and the
				// result is always sorted by position whatever sortOrder asks.
				if (selection != null)
				{
					selection = "(" + selection + ") and section_id=" + sectionId;
				}
				else
				{
					selection = "section_id=" + sectionId;
				}
				result = mDatabase.query("subitem_view", projection, selection, selectionArgs, null, null, "position");
				break;
			}
			case URI_STARRED_ITEMS:
				// Returns starred items by title; selection, arguments and sortOrder are ignored.
				result = mDatabase.query("content_items", projection, "starred = 1", null, null, null, "title");
				break;
			case URI_MOST_POPULAR:
			{
				// reuse the cached list if it's long enough
				int number = Integer.valueOf(uri.getLastPathSegment());
				if (mCachedItems != null && mCachedItems.size() >= number)
				{
					result = CursorUtils.createCursor(projection, mCachedItems.subList(0, number));
				}
				else
				{
					mCachedItems = mServiceHelper.loadTopItems(number);
					if (mCachedItems != null)
					{
						result = CursorUtils.createCursor(projection, mCachedItems);
					}
				}
				break;
			}
			case URI_SUBSCRIPTION_CALENDARS:
				Cursor c;

				// Only enabled subscriptions are listed; the caller's selection is ANDed with that
				// filter.
				c = mDatabase.query("subscribed_calendars_view", null, selection != null ? "(" + selection + ") AND calendar_enabled > 0"
					: "calendar_enabled > 0", selectionArgs, null, null, sortOrder);

				try
				{
					if (c != null)
					{
						if (projection == null)
						{
							projection = c.getColumnNames();
						}
						MatrixCursor adjustedCursor = new MatrixCursor(projection, 1);

						while (c.moveToNext())
						{
							// The alarm value of each row is passed along when tracking parameters
							// are added to its URL.
							String alarm = c.getString(c.getColumnIndex("alarm"));
							// While locked, each row is disabled in the database and its Android
							// calendar removed through syncCalendar(id, false), then left out of
							// the result, so a locked query changes stored state and the row stays
							// disabled after a later unlock.
							if (!isUnlocked() && !mIsInventoryUpdate)
							{
								// locked, disable the calendar
								long id = c.getLong(c.getColumnIndex("_id"));
								ContentValues values = new ContentValues(1);
								values.put("calendar_enabled", 0);
								mDatabase.update("subscribed_calendars", values, "_id=" + id, null);
								syncCalendar(id, false);
								continue;
							}
							ArrayList<String> rowData = new ArrayList<String>();
							// Every value is copied as a string in projection order; only the url
							// column is rewritten, with tracking parameters.
							for (String aColumnName : projection)
							{
								if ("url".equals(aColumnName))
								{
									rowData.add(mServiceHelper.addTrackingParameters(c.getString(c.getColumnIndex(aColumnName)), alarm));
								}
								else
								{
									rowData.add(c.getString(c.getColumnIndex(aColumnName)));
								}
							}
							adjustedCursor.addRow(rowData);
						}
						result = adjustedCursor;
					}
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
				break;
			case URI_SUBSCRIBED_CALENDAR_ID:
				// return one subscribed calendar
				long id = Long.parseLong(uri.getLastPathSegment());
				// Only a row that is both enabled and sync-enabled is returned; otherwise result
				// stays null.
				Cursor c2 = mDatabase.query("subscribed_calendars_view", null, "_id=" + id + " AND calendar_enabled>0 AND sync_enabled>0", null, null, null,
					null);
				try
				{
					if (c2 != null && c2.getCount() == 1)
					{
						c2.moveToFirst();
						if (projection == null)
						{
							projection = c2.getColumnNames();
						}
						String alarm = c2.getString(c2.getColumnIndex("alarm"));
						// Same gate as the list query: unlocked, or an inventory update in
						// progress.
						if (isUnlocked() || mIsInventoryUpdate)
						{
							MatrixCursor adjustedCursor = new MatrixCursor(projection, 1);
							List<String> rowData = new ArrayList<String>();
							for (String aColumnName : projection)
							{
								if ("url".equals(aColumnName))
								{
									rowData.add(mServiceHelper.addTrackingParameters(c2.getString(c2.getColumnIndex(aColumnName)), alarm));
								}
								else
								{
									rowData.add(c2.getString(c2.getColumnIndex(aColumnName)));
								}
							}
							adjustedCursor.addRow(rowData);
							result = adjustedCursor;
						}
						else
						{
							// locked, disable the calendar
							ContentValues values = new ContentValues(1);
							values.put("calendar_enabled", 0);
							mDatabase.update("subscribed_calendars", values, "_id=" + id, null);
							syncCalendar(id, false);
						}
					}
				}
				finally
				{
					if (c2 != null)
					{
						c2.close();
					}
				}
				break;
			case URI_PAYMENT_STATUS:
			{

				// At most one row is built; checks run in order (inventory subscription, any
				// purchase in a first-party app, stored signature, free trial), and the first that
				// passes fills the row, so the cursor is empty when none do.
				if (projection == null)
				{
					projection = PaymentStatus.DEFAULT_PROJECTION;
				}

				// force_refresh=true loads the inventory synchronously on the caller's thread, and
				// queryInventory blocks until billing answers.
				if (uri.getBooleanQueryParameter("force_refresh", false))
				{
					loadInventory(true);
				}

				MatrixCursor resultCursor = new MatrixCursor(projection, 1);
				if (mInventory != null)
				{
					// check the purchase
					if (hasGooglePurchase())
					{
						// there's at least one purchase, so we're unlocked
						MatrixCursor.RowBuilder builder = resultCursor.newRow();
						for (String column : projection)
						{
							if ("_id".equals(column))
							{
								builder.add(0);
							}
							else if ("payment_processor".equals(column))
							{
								builder.add("Google");
							}
							else if ("expiration_time".equals(column))
							{
								// -1 stands for a purchase that does not expire, unlike the trial
								// row, which carries its end time.
								builder.add(-1);
							}
							else
							{
								throw new IllegalArgumentException("unkown column " + column);
							}
						}
					}
					else if (isFirstPartyApp() && mInventory.getPurchaseCount() > 0)
					{
						// there's at least one purchase, so we're unlocked
						MatrixCursor.RowBuilder builder = resultCursor.newRow();
						for (String column : projection)
						{
							if ("_id".equals(column))
							{
								builder.add(0);
							}
							else if ("payment_processor".equals(column))
							{
								builder.add("Google");
							}
							else if ("expiration_time".equals(column))
							{
								builder.add(-1);
							}
							else
							{
								throw new IllegalArgumentException("unkown column " + column);
							}
						}
					}
				}

				// The stored signature covers the time before the inventory has loaded, for
				// example right after startup, as long as it is under 30 days old.
				if (resultCursor.getCount() == 0 && isUnlockedVia("Google"))
				{
					// check the signature
					MatrixCursor.RowBuilder builder = resultCursor.newRow();
					for (String column : projection)
					{
						if ("_id".equals(column))
						{
							builder.add(0);
						}
						else if ("payment_processor".equals(column))
						{
							builder.add("Google");
						}
						else if ("expiration_time".equals(column))
						{
							builder.add(-1);
						}
						else
						{
							throw new IllegalArgumentException("unkown column " + column);
						}
					}
				}

				// The trial row's expiration_time is the trial end in ms, the same value
				// getFreeTrialEnd compared with now.
				if (resultCursor.getCount() == 0 && getFreeTrialEnd() > now)
				{
					MatrixCursor.RowBuilder builder = resultCursor.newRow();
					for (String column : projection)
					{
						if ("_id".equals(column))
						{
							builder.add(0);
						}
						else if ("payment_processor".equals(column))
						{
							builder.add("FreeTrial");
						}
						else if ("expiration_time".equals(column))
						{
							builder.add(getFreeTrialEnd());
						}
						else
						{
							throw new IllegalArgumentException("unkown column " + column);
						}
					}
				}
				result = resultCursor;
				break;
			}
			default:
				// Any other code, including the icon URI, cannot be queried.
				throw new UnsupportedOperationException("query not allowed on " + uri);
		}
		if (result != null)
		{
			// Registering the notification URI lets notifyChange calls from scheduleItemFetch,
			// loadInventory and update reach this cursor's observers.
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return result;
	}


	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{

		switch (mUriMatcher.match(uri))
		{
			case URI_ICON_ID:
			{
				// With blocking=true the caller waits on its own thread for a missing icon to
				// download; otherwise a missing icon fails at once.
				boolean blocking = uri.getBooleanQueryParameter("blocking", false);
				long iconId = ContentUris.parseId(uri);
				// The cache file for an icon is named after its row id inside the app's cache
				// directory.
				Cursor c = mDatabase.query("icons", new String[] { "url", "etag" }, "_id=" + iconId, null, null, null, null);
				try
				{
					if (c.getCount() < 1)
					{
						throw new FileNotFoundException("icon with id " + iconId + " not found");
					}

					c.moveToFirst();
					String url = c.getString(0);
					String oldEtag = c.getString(1);

					String filename = Long.toString(iconId);
					File file = new File(mCacheDir, filename);

					// The mode is checked after the row lookup, so an unknown icon reports
					// FileNotFoundException even for a write mode.
					if (!mode.equals("r"))
					{
						throw new UnsupportedOperationException("Can only open in Read-Only mode: " + uri);
					}

					// A download is attempted when the file is missing or no etag is stored.
					if (!file.exists() || TextUtils.isEmpty(oldEtag))
					{
						// the icon might not have been downloaded yet
						if (!blocking)
						{
							// caller doesn't want to block until the icon is in place
							throw new FileNotFoundException("icon with id " + iconId + " not in cache");
						}

						// When the file is missing the old etag is not sent, so the server returns
						// the full image instead of a 304.
						String etag = downloadIcon(iconId, url, file.exists() ? oldEtag : "", filename);
						// On failure the stored etag stays, and ParcelFileDescriptor.open below
						// throws FileNotFoundException if no file exists.
						if (etag != null)
						{
							// update etag
							ContentValues values = new ContentValues(1);
							values.put("etag", etag);
							// The etag is updated on every icon row with this URL, not only the
							// requested id.
							mDatabase.update("icons", values, "url=?", new String[] { url });
						}

					}

					ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
					// The descriptor spans the whole file from offset 0.
					return new AssetFileDescriptor(parcel, 0, file.length());
				}
				finally
				{
					c.close();
				}
			}
			default:
				throw new UnsupportedOperationException("query not allowed on " + uri);

		}
	}


	/**
	 * Convenient method to download an icon.
	 * 
	 * @param iconId
	 *            The id of the icon in the icons table.
	 * @param url
	 *            The URL of the icon to download.
	 * @param etag
	 *            The etag of the cached icon, may be empty.
	 * @param filename
	 *            The local file name to save it as.
	 * @return The etag of the icon or <code>null</code> if the download failed.
	 */
	private String downloadIcon(long iconId, String url, String etag, String filename)
	{
		FileOutputStream os = null;
		try
		{
			// download icon and cut it to size
			URL iconUrl = new URL(url);
			URLConnection urlConnection = iconUrl.openConnection();
			// With a known etag the request is conditional, and a 304 answer returns that etag so
			// the cached file is kept as is.
			if (!TextUtils.isEmpty(etag))
			{
				urlConnection.addRequestProperty("if-none-match", "\"" + etag + "\"");
			}
			urlConnection.connect();
			byte[] buffer = new byte[10 * 1024];
			InputStream is = new BufferedInputStream(iconUrl.openStream());
			if (((HttpURLConnection) urlConnection).getResponseCode() == 304)
			{
				return etag;
			}
			File file = new File(mCacheDir, filename);

			// delete old file if there's
			file.delete();

			int read;
			// The response is collected in memory, read in 10 KiB chunks into an accumulator that
			// starts at 20 KiB, because BitmapResizer takes the whole image as a byte array.
			ByteAccumulator iconBinary = new ByteAccumulator(20 * 1024);

			while ((read = is.read(buffer)) != -1)
			{
				iconBinary.append(buffer, 0, read);
			}
			BitmapResizer resizer = new BitmapResizer(iconBinary.toByteArray());

			// 48 dp doubled: for example, density 2.0 gives 48 × 2.0 × 2.0 = 192 px, so the icon
			// is resized to 192 × 192 before it is saved as PNG.
			int size = (int) (48.0F * getContext().getResources().getDisplayMetrics().density * 2.0F);
			resizer.resize(size, size);

			os = new FileOutputStream(file);
			os.write(resizer.toPngBytes());

			is.close();

			// The header is unquoted to match the stored form, which is quoted again for
			// if-none-match; a missing header gives null and the caller leaves the stored etag
			// unchanged.
			return EtagUtils.unquote(urlConnection.getHeaderField("Etag"));
		}
		catch (FileNotFoundException e)
		{
			// Each failure path logs and returns null, which tells openAssetFile to leave the
			// stored etag alone.
			Logger.error(TAG, "Error occured while opening file to save.", e);
			return null;
		}
		catch (IOException e)
		{
			Logger.error(TAG, "Error occured while trying to write the file to local storage.", e);
			return null;
		}
		catch (IllegalArgumentException e)
		{
			Logger.error(TAG, "Error occured while trying to write the file to local storage.", e);
			return null;
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					Logger.error(TAG, "Error closing file: ", e);
				}
			}
		}

	}


	/**
	 * This is called when an item has been modified and now needs to be fetched from the server.
	 * 
	 * @param uri
	 *            The URI to notify when the item has changed.
	 * @param itemId
	 *            The id of the item.
	 * @param url
	 *            The URL of the item to be fetched from the server.
	 * @param etag
	 *            The etag of the stored item, may be <code>null</code>.
	 */
	private void scheduleItemFetch(final Uri uri, final long itemId, final String url, final String etag)
	{
		// The contains-and-add pair runs under the set's own lock, so two concurrent queries
		// cannot both queue the same URL.
		synchronized (pendingDownloads)
		{
			if (!pendingDownloads.contains(url))
			{
				pendingDownloads.add(url);
				mExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						boolean contentChanged = false;
						try
						{
							// A non-zero result from syncPage means the stored page changed.
							contentChanged = mServiceHelper.syncPage(itemId, url, etag) != 0;
						}
						catch (Exception e)
						{
							Logger.error(TAG, "could not fetch item ", e);
							// fire the change event though, so the UI can display an error message
							contentChanged = true;
						}
						// The URL is removed before notifying, so the query that the notification
						// triggers no longer sees a pending download.
						pendingDownloads.remove(url);
						if (contentChanged)
						{
							Context context = getContext();

							Logger.info(TAG, "notify about change " + uri.toString());
							// Besides the requesting URI, the section-items and item-sections
							// collections are notified, since a page sync can change both.
							mContentResolver.notifyChange(uri, null);
							mContentResolver.notifyChange(Section.getItemsContentUri(context), null);
							mContentResolver.notifyChange(ContentItem.getSectionContentUri(context), null);
						}
					}
				});
			}
			else
			{
				Logger.info(TAG, "download already queued.");
			}
		}

	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Context context;
		int updated = 0;
		switch (mUriMatcher.match(uri))
		{
			case URI_SUBSCRIBED_CALENDAR_ID:
				// Only a single subscription can be deleted; the caller's selection is ANDed with
				// its id.
				long calendarSubscriptionId = Long.parseLong(uri.getLastPathSegment());
				String whereClause = "_id=" + calendarSubscriptionId;
				if (selection != null)
				{
					whereClause = "(" + selection + ") and " + whereClause;
				}

				updated = mDatabase.delete("subscribed_calendars", whereClause, selectionArgs);
				if (updated > 0)
				{
					// With the row gone the view has no enabled row for this id, so syncCalendar
					// deletes the matching Android calendar.
					syncCalendar(calendarSubscriptionId, false);
					context = getContext();
					context.getContentResolver().notifyChange(SubscribedCalendars.getContentUri(context), null);
				}
				break;
			default:
				throw new UnsupportedOperationException("update not allowed");
		}

		if (updated > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updated;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = -1;
		Uri result = null;
		switch (mUriMatcher.match(uri))
		{
			case URI_SUBSCRIPTION_CALENDARS:

				// CONFLICT_IGNORE returns -1 instead of throwing when a constraint rejects the
				// row; the branch below then looks for an existing subscription with the same
				// calendar_item_id.
				id = mDatabase.insertWithOnConflict("subscribed_calendars", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (id >= 0)
				{
					result = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
				}
				else
				{
					Long calendarItemId = values.getAsLong("calendar_item_id");
					if (calendarItemId != null)
					{
						Cursor c = mDatabase.query("subscribed_calendars", new String[] { "_id", "calendar_name", "calendar_color", "calendar_enabled",
							"sync_enabled" }, "calendar_item_id=" + calendarItemId, null, null, null, null);
						try
						{
							if (c.moveToFirst())
							{
								id = c.getLong(0);
								result = uri.buildUpon().appendEncodedPath(Long.toString(id)).build();
								// calendar_enabled 0 is treated as a deleted subscription and
								// sync_enabled 0 as a disabled one; either is switched back on,
								// but the other supplied values are not applied to the existing
								// row.
								boolean isDeleted = c.getInt(3) == 0;
								boolean isDisabled = c.getInt(4) == 0;
								if (isDeleted || isDisabled)
								{
									ContentValues _values = new ContentValues(2);
									_values.put("calendar_enabled", 1);
									_values.put("sync_enabled", 1);
									mDatabase.update("subscribed_calendars", _values, "_id=" + id, null);
								}
							}
						}
						finally
						{
							c.close();

						}
					}
				}
				if (result != null)
				{
					// Runs for a new or reused row; syncCalendar creates the Android calendar if
					// it is missing, or requests a sync of an existing one.
					syncCalendar(id, true);
					mContentResolver.notifyChange(uri, null);
				}
				break;
			default:
				throw new UnsupportedOperationException("update not allowed");
		}

		return result;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int updated = 0;
		long now = System.currentTimeMillis();
		switch (mUriMatcher.match(uri))
		{
			case URI_PAYMENT_STATUS:
			{
				// With no values, nothing changes and 0 is returned.
				if (values == null)
				{
					break;
				}

				String paymentProcessor = values.getAsString("payment_processor");
				// "Google" reloads the inventory synchronously and reports one updated row
				// whatever the outcome.
				if ("Google".equals(paymentProcessor))
				{
					loadInventory(true);
					updated = 1;
				}
				else if ("FreeTrial".equals(paymentProcessor) && !isUnlocked())
				{
					// start the trial
					mPreferences.edit().putLong("free_trial", now).apply();
					updated = 1;
				}

				break;
			}
			case URI_SUBSCRIBED_CALENDAR_ID:
				long calendarSubscriptionId = Long.parseLong(uri.getLastPathSegment());
				String whereClause = "_id=" + calendarSubscriptionId;
				if (selection != null)
				{
					whereClause = "(" + selection + ") and " + whereClause;
				}

				updated = mDatabase.update("subscribed_calendars", values, whereClause, selectionArgs);
				if (updated > 0)
				{
					// Only a change that includes the alarm column starts a sync of the calendar's
					// events; other changes only update the Android calendar's name, color,
					// category and sync flag.
					syncCalendar(calendarSubscriptionId, values != null && values.containsKey("alarm"));
				}

				break;
			case URI_ITEM_ID:
				// Only the starred column may be changed through an item URI.
				if (values.size() > 1 || !values.containsKey("starred"))
				{
					throw new UnsupportedOperationException("update not allowed, only 'STARRED' can be changed");
				}
				long itemId = Long.parseLong(uri.getLastPathSegment());
				whereClause = "_id=" + itemId;
				if (selection != null)
				{
					whereClause = "(" + selection + ") and " + whereClause;
				}
				// Only calendar-type items can be starred; the type argument is appended last to
				// match the final placeholder, for example selection "title=?" with ["X"] becomes
				// "(title=?) and _id=5 and type = ?" with ["X", "calendar"].
				whereClause += " and type = ?";

				selectionArgs = appendProjection(selectionArgs, "calendar");

				updated = mDatabase.update("content_items", values, whereClause, selectionArgs);

				break;
			default:
				throw new UnsupportedOperationException("update not allowed");
		}

		// Starring an item or changing payment state can affect many lists, so all main
		// collections are notified.
		if (updated > 0)
		{
			Context context = getContext();
			context.getContentResolver().notifyChange(uri, null);
			context.getContentResolver().notifyChange(ContentItem.getContentUri(context), null);
			context.getContentResolver().notifyChange(ContentItem.getSectionContentUri(context), null);
			context.getContentResolver().notifyChange(SubscribedCalendars.getContentUri(context), null);
			context.getContentResolver().notifyChange(Section.getContentUri(context), null);
		}

		return updated;
	}


	/**
	 * Append the given values to an array.
	 * 
	 * @param projection
	 *            The original array, may be <code>null</code>.
	 * @param columns
	 *            The values to append. May be empty.
	 * @return A new array that extends the given array by the values, or the values alone if the given array is <code>null</code> or empty.
	 */
	private String[] appendProjection(String[] projection, String... columns)
	{
		// With a null or empty array, the varargs array itself is returned rather than a copy.
		if (projection == null || projection.length == 0)
		{
			return columns;
		}

		String[] newProjection = new String[projection.length + columns.length];
		System.arraycopy(projection, 0, newProjection, 0, projection.length);
		System.arraycopy(columns, 0, newProjection, projection.length, columns.length);
		return newProjection;
	}


	/**
	 * Register the purchase with the backend. If the purchase has already been registered successfully, this registration attempt is ignored.
	 * 
	 * @param productId
	 *            The product id.
	 * @param receipt
	 *            The receipt.
	 * @param signature
	 *            The signature of the receipt.
	 * @param currency
	 *            The currency of the price.
	 * @param price
	 *            The price.
	 * @param priceDisplay
	 *            A human readable string representing the price.
	 */
	private void registerPurchase(final String productId, final String receipt, final String signature, final String currency, final float price,
		final String priceDisplay)
	{
		// The flag is written only after reportSale succeeds, so a failed report is tried again on
		// the next inventory load.
		if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(signature) && !mPreferences.getBoolean("registered_purchase", false))
		{
			mExecutor.execute(new Runnable()
			{

				@Override
				public void run()
				{
					if (mServiceHelper.reportSale(productId, signature, receipt, priceDisplay, price, currency))
					{
						mPreferences.edit().putBoolean("registered_purchase", true).apply();
					}
				}
			});
		}
	}


	/**
	 * Return the access state, i.e. if there's any valid purchase, a valid signature or a running free trial.
	 * 
	 * @return <code>true</code> if the user can use the application, <code>false</code> otherwise.
	 */
	private boolean isUnlocked()
	{
		// Checks run cheapest first: inventory, then the stored signature (which computes a
		// digest), then the trial.
		return hasGooglePurchase() || isUnlockedVia("Google") || getFreeTrialEnd() > System.currentTimeMillis();
	}


	/**
	 * Return if the inventory contains a subscription purchase. In first-party apps any purchase counts.
	 * 
	 * @return <code>true</code> if there's a valid purchase, <code>false</code> otherwise.
	 */
	private boolean hasGooglePurchase()
	{
		// check the plain purchase
		if (mInventory == null)
		{
			return false;
		}
		else if (mInventory.getPurchaseCount() == 0)
		{
			return false;
		}

		// any purchase counts in first-party apps
		if (isFirstPartyApp())
		{
			// Any purchase counts in a first-party app, so the product-id check below applies only
			// to other host apps.
			return true;
		}

		// A purchase counts only when a product id starts with the subscription prefix.
		for (String item : (List<String>) mInventory.getProductIds())
		{
			if (item.startsWith("com.teldavo.subscription.google."))
			{
				return true;
			}
		}
		return false;

	}


	/**
	 * Return whether the package of the hosting app lies in the first-party package namespace.
	 * 
	 * @return
	 *         <code>true</code> if the hosting app is a first-party app, <code>false</code> otherwise.
	 */
	private boolean isFirstPartyApp()
	{
		return getContext().getPackageName().startsWith("com.teldavo.");
	}


	/**
	 * Returns the end of the free trial, which is one hour after its start.
	 * 
	 * @return The end of the trial period or -1 if no trial has been started. After this time, the user is locked out.
	 */
	private long getFreeTrialEnd()
	{
		// The stored value is the trial start; for example, a start at T with now at T+10 min
		// returns T+60 min, and the user stays unlocked until then; a missing value, or a start
		// later than now, gives -1.
		long freeTrialEnd = mPreferences.getLong("free_trial", -1);

		if (freeTrialEnd == -1 || freeTrialEnd > System.currentTimeMillis())
		{
			return -1;
		}
		return freeTrialEnd + 60 * 60 * 1000;
	}


	/**
	 * Sync a subscribed calendar with the Android calendar.
	 * 
	 * @param id
	 *            The id of the subscribed calendar.
	 * @param enableSyncing
	 *            Whether a sync of the calendar should be triggered.
	 */
	private void syncCalendar(long id, boolean enableSyncing)
	{
		Context context = getContext();
		CalendarAdapter calendarAdapter = new CalendarAdapter(context, mAccount.name, mAccount.type);
		// The Android calendar is matched by the subscription's content URI string, which is
		// stored as its URL.
		String itemUrl = SubscribedCalendars.getItemContentUri(context, id).toString();
		Cursor enabledCalendars = mDatabase.query("subscribed_calendars_view", null, "_id=" + id + " and calendar_enabled>0", null, null, null, null);

		CalendarAdapter.CalendarEntry calendar = calendarAdapter.findCalendar(itemUrl);
		try
		{
			// No enabled row but a calendar exists: it is deleted; with neither, nothing happens.
			if (enabledCalendars.getCount() == 0 && calendar != null)
			{
				// obsolete calendar, delete it
				calendarAdapter.deleteCalendar(calendar.id);
				calendarAdapter.commit();
			}
			else if (enabledCalendars.getCount() == 1)
			{
				// valid calendar, add it if it doesn't exist
				enabledCalendars.moveToFirst();
				String calendarName = enabledCalendars.getString(enabledCalendars.getColumnIndex("calendar_name"));

				Integer calendarColor;
				int colorIndex = enabledCalendars.getColumnIndex("calendar_color");
				// A NULL color is kept as null so an existing calendar keeps its color and a new
				// one gets a random color.
				if (enabledCalendars.isNull(colorIndex))
				{
					calendarColor = null;
				}
				else
				{
					calendarColor = enabledCalendars.getInt(colorIndex);
				}
				// The row's sync_enabled value becomes the Android calendar's sync flag.
				boolean enabled = enabledCalendars.getInt(enabledCalendars.getColumnIndex("sync_enabled")) > 0;
				String category = enabledCalendars.getString(enabledCalendars.getColumnIndex("category"));
				if (calendar == null)
				{
					if (calendarColor == null)
					{
						// random opaque color, subtracting 0x1000000 sets the alpha byte to 0xff
						calendarColor = (int) (Math.random() * (0x1000000)) - 0x1000000;
					}
					// After the calendar is added, the account is made syncable for the calendar
					// authority and a periodic sync is registered.
					calendarAdapter.addCalendar(calendarName, itemUrl, calendarColor, enabled, true, category);
					calendarAdapter.commit();

					// set sync automatically
					ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, true);
					ContentResolver.setIsSyncable(mAccount, CalendarContract.AUTHORITY, 1);
					SyncHelper.addPeriodicSync(mAccount, 30 * 60 * 1000, new Bundle());
				}
				else
				{
					// if anything changed in the ContentProvider also change the android calendar accordingly
					if (!TextUtils.equals(calendarName, calendar.name))
					{
						calendarAdapter.setName(calendar.id, calendarName);
					}
					if (!TextUtils.equals(category, calendar.category))
					{
						calendarAdapter.setCategory(calendar.id, category);
					}
					// calendarColor is unboxed for the comparison, and only a non-null color
					// replaces the calendar's current one.
					if (calendarColor != null && calendarColor != calendar.color)
					{
						calendarAdapter.setColor(calendar.id, calendarColor);
					}
					if (enabled != calendar.syncEnabled)
					{
						calendarAdapter.setSyncEnabled(calendar.id, enabled);
					}
					// When a sync was asked for, the sync data is changed before the commit and
					// the sync is requested after it, so the sync sees the committed calendar.
					if (enabled && enableSyncing)
					{
						calendarAdapter.setSyncData(calendar.id, "", false);
					}
					calendarAdapter.commit();
					if (enabled && enableSyncing)
					{
						ContentResolver.requestSync(mAccount, CalendarContract.AUTHORITY, new Bundle());
					}

				}

			}
		}
		finally
		{
			enabledCalendars.close();
		}
	}


	/**
	 * Check if the inventory is still valid and refresh it if necessary.
	 * 
	 * @param refresh
	 *            If <code>true</code> always refresh, otherwise just refresh if expired.
	 */
	private synchronized void refreshInventory(final boolean refresh)
	{
		long now = System.currentTimeMillis();
		// Returns when the inventory is under two hours old and no refresh is forced, or when a
		// billing helper exists and is busy; for example, a refresh 1 h ago with refresh false is
		// skipped, and one 3 h ago goes on.
		if (lastRefreshTime + 2 * 60 * 60 * 1000 > now && !refresh || !(mLicenseChecker == null || !mLicenseChecker.isBusy()))
		{
			return;
		}
		if (mLicenseChecker == null)
		{
			// Without a helper, only setup is started; its callback onSetupFinished calls
			// refreshInventory(true) once it succeeds.
			initLicense();
			return;
		}
		if (!mIsLicenseReady)
		{
			return;
		}
		// The load runs on the executor because queryInventory blocks.
		mExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				loadInventory(refresh);
			}

		});
	}


	/**
	 * Load the inventory and update the stored unlock state.
	 * 
	 * @param refresh
	 *            If <code>true</code> always refresh from the server.
	 */
	private synchronized void loadInventory(boolean refresh)
	{
		long now = System.currentTimeMillis();
		// The same guards are repeated because query and update call this method directly, not
		// only through refreshInventory.
		if (lastRefreshTime + 2 * 60 * 60 * 1000 > now && !refresh || !(mLicenseChecker == null || !mLicenseChecker.isBusy()))
		{
			return;
		}
		if (mLicenseChecker == null)
		{
			return;
		}
		if (!mIsLicenseReady)
		{
			return;
		}
		// From here until the flag is cleared, query does not disable calendars even though the
		// inventory may be missing.
		mIsInventoryUpdate = true;
		try
		{
			// query the inventory, this blocks
			mInventory = mLicenseChecker.queryInventory(true, null);
			// lastRefreshTime is set only after a successful query; on BillingException it stays
			// old, so the next call tries again.
			lastRefreshTime = System.currentTimeMillis();

			if (mInventory != null && !mPreferences.getBoolean("registered_purchase", false))
			{
				String subscriptionId = null;

				// Only the first product id with the subscription prefix is reported to the
				// backend.
				for (String productId : (List<String>) mInventory.getProductIds())
				{
					if (productId.startsWith("com.teldavo.subscription.google."))
					{
						subscriptionId = productId;
						break;
					}
				}

				if (subscriptionId != null)
				{
					Purchase subscription = mInventory.getPurchase(subscriptionId);
					ProductDetails details = mInventory.getProductDetails(subscriptionId);
					registerPurchase(subscriptionId, subscription.getReceipt(), subscription.getSignature(), details.getCurrency(), details.getPrice()
						.floatValue(), details.getPriceText());
				}
			}

		}
		catch (BillingException e)
		{
			Logger.error(TAG, "error while reading inventory", e);
		}

		if (hasGooglePurchase())
		{
			long timestamp = System.currentTimeMillis();
			// While a purchase exists, the stored signature is renewed at most once an hour; for
			// example, one stored 30 min ago is kept, and one stored 2 h ago is rewritten, which
			// restarts the 30-day window checked in isUnlockedVia.
			if (mPreferences.getLong("unlocked_timestamp", -1) < (timestamp - 60 * 60 * 1000))
			{
				String signature = computeSignature("Google", timestamp);
				mPreferences.edit().putLong("unlocked_timestamp", timestamp).putString("unlocked_signature", signature).putString("unlocked_method", "Google")
					.apply();
			}
		}
		else if (mInventory != null && "Google".equals(mPreferences.getString("unlocked_method", null))
			&& mPreferences.getString("unlocked_signature", null) != null)
		{
			mPreferences.edit().putString("unlocked_signature", null).apply();
		}
		mIsInventoryUpdate = false;

		// notify the system about the update
		getContext().getContentResolver().notifyChange(PaymentStatus.getContentUri(getContext()), null);
	}


	/**
	 * Initialize the in-app billing helper.
	 */
	private synchronized void initLicense()
	{
		// Runs at most once while a helper exists; onSetupFinished and a failed startSetup reset
		// the field so a later refreshInventory can try again.
		if (mLicenseChecker != null)
		{
			// already initialized
			return;
		}

		// start the setup asynchronously
		mIsLicenseReady = false;
		Context context = getContext();
		SecretCallback secretTaskListener = new SecretCallback();
		Secret licenseKey = SecretProvider.INSTANCE.getSecret(context, "license_key", secretTaskListener);
		licenseKey.load(getContext(), secretTaskListener);

		mLicenseChecker = new BillingHelper(context, licenseKey.getValue());
		try
		{
			// startSetup reports through onSetupFinished; if it throws, the helper is disposed and
			// dropped so the next refreshInventory starts over.
			mLicenseChecker.startSetup(this);
		}
		catch (Exception e)
		{
			try
			{
				mLicenseChecker.dispose();
			}
			catch (Exception e1)
			{
				// ignore
			}
			mLicenseChecker = null;
		}

	}


	@Override
	public void onSetupFinished(BillingResult result)
	{
		// On success a forced refresh queues the first inventory load.
		if (result.isSuccess())
		{
			mIsLicenseReady = true;
			refreshInventory(true);
		}
		else
		{
			Logger.warn(TAG, "can't load inventory " + result.getMessage());
			mIsLicenseReady = false;
			// The field is cleared before dispose, so other callers see no helper instead of a
			// disposed one.
			BillingHelper _licenseChecker = mLicenseChecker;
			mLicenseChecker = null;
			_licenseChecker.dispose();
		}
	}


	/**
	 * Returns the signature encoded as string.
	 * 
	 * @param method
	 *            The method.
	 * @param timestamp
	 *            The timestamp
	 * @return The Base64 encoded SHA1 digest or an empty string if SHA1 is not available.
	 */
	private String computeSignature(String method, long timestamp)
	{
		Context context = getContext();

		MessageDigest digest;
		try
		{
			// The digest input is the package name, the method, the decimal timestamp and the api
			// token, joined in that order; for example, method "Google" with timestamp 1000 hashes
			// package + "Google1000" + token.
			digest = MessageDigest.getInstance("SHA1");
		}
		catch (NoSuchAlgorithmException e)
		{
			return "";
		}

		SecretCallback secretTaskListener = new SecretCallback();
		Secret token = SecretProvider.INSTANCE.getSecret(context, "api_token", secretTaskListener);
		token.load(context, secretTaskListener);
		String token_ = token.getValue();

		// The same inputs always give the same string, which is how isUnlockedVia checks a stored
		// signature; a different package name or token gives a different digest.
		String data = context.getPackageName() + method + timestamp + token_;

		return Base64.encodeToString(digest.digest(data.getBytes()), Base64.NO_WRAP);
	}


	@Override
	public String getType(Uri uri)
	{
		// Only icon and single-item URIs have a MIME type; every other URI throws.
		switch (mUriMatcher.match(uri))
		{
			case URI_ICON_ID:
				return "vnd.android.cursor.item/vnd.org.dmfs.icon";
			case URI_ITEM_ID:
				return "vnd.android.cursor.item/vnd.org.dmfs.webcalitem";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}


	/**
	 * Sync the account with the subscribed calendars.
	 */
	private void syncSubscribedCalendars()
	{
		Context context = getContext();
		// Only enabled subscriptions are read, so every Android calendar of the account whose
		// subscription is disabled or gone is deleted below.
		Cursor subscribedCalendars = mDatabase.query("subscribed_calendars_view", null, "calendar_enabled>0", null, null, null, null);

		CalendarAdapter calendarAdapter = new CalendarAdapter(context, mAccount.name, mAccount.type);
		boolean refreshCalendars = false;
		List<String> currentlySubscribedCalendars = new ArrayList<String>(32);
		try
		{
			int idx_id = subscribedCalendars.getColumnIndex("_id");

			int idx_enabled = subscribedCalendars.getColumnIndex("calendar_enabled");
			int idx_color = subscribedCalendars.getColumnIndex("calendar_color");
			int idx_name = subscribedCalendars.getColumnIndex("calendar_name");
			int idx_category = subscribedCalendars.getColumnIndex("category");
			while (subscribedCalendars.moveToNext())
			{
				if (subscribedCalendars.getInt(idx_enabled) > 0)
				{
					Uri url = SubscribedCalendars.getItemContentUri(getContext(), subscribedCalendars.getLong(idx_id));
					// A subscription whose Android calendar is missing gets one created with its
					// stored name, color and category, with sync turned on.
					CalendarAdapter.CalendarEntry subscriptionCalendar = calendarAdapter.findCalendar(url.toString());
					if (subscriptionCalendar == null)
					{
						refreshCalendars = true;
						calendarAdapter.addCalendar(subscribedCalendars.getString(idx_name), url.toString(), subscribedCalendars.getInt(idx_color), true, true,
							subscribedCalendars.getString(idx_category));
					}
					// The URL list records which Android calendars should exist, for the cleanup
					// pass below.
					currentlySubscribedCalendars.add(url.toString());
				}
			}
		}
		finally
		{
			subscribedCalendars.close();
		}
		// delete no longer suscribed calendars

		for (CalendarAdapter.CalendarEntry subscribedCalendar : calendarAdapter.getCalendars())
		{
			if (!currentlySubscribedCalendars.contains(subscribedCalendar.url))
			{
				refreshCalendars = true;
				calendarAdapter.deleteCalendar(subscribedCalendar.id);
			}
			else
			{
				currentlySubscribedCalendars.remove(subscribedCalendar.url);
			}
		}
		// apply the pending changes
		if (refreshCalendars)
		{
			Logger.info(TAG, "recreating removed calendars");
			calendarAdapter.commit();
		}

		// set sync automatically
		ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(mAccount, CalendarContract.AUTHORITY, 1);
		SyncHelper.addPeriodicSync(mAccount, 30 * 60 * 1000, new Bundle());
	}


	/**
	 * The device information that is sent along with the analytics batches.
	 */
	SystemInfo analyticsInfo = new SystemInfo()
	{
		@Override
		public String getScreenResolution()
		{
			// Width by height of the default display in pixels, for example "1080x1920".
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			return display.getWidth() + "x" + display.getHeight();
		}

		@Override
		public String getAppPackageName()
		{
			return getContext().getPackageName();
		}

		@Override
		public String getLanguage()
		{
			return Locale.getDefault().getLanguage();
		}

		@Override
		public String getProduct()
		{
			return Build.PRODUCT;
		}

		@Override
		public String getCountry()
		{
			return Locale.getDefault().getCountry();
		}

		@Override
		public String getAppVersion()
		{
			String version = "unknown";
			try
			{
				// Formatted as versionName/versionCode, for example "1.2/12"; if the package
				// cannot be found, "unknown" is returned.
				version = getContext().getPackageManager().getPackageInfo(getAppPackageName(), 0).versionName + "/"
					+ getContext().getPackageManager().getPackageInfo(getAppPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				/* swallow */}

			return version;
		}
	};


	@Override
	public void onBatchReady()
	{
		// Sending runs on the executor, queued behind any page fetches, so the analytics callback
		// does not wait on the network.
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				mServiceHelper.sendAnalytics(analyticsInfo);
			}
		});
	}


	/**
	 * Check if the user is unlocked via the given method. Only stored signatures are taken into account. No further validation is done.
	 * 
	 * @param method
	 *            The unlock method.
	 * @return <code>true</code> if the user is unlocked.
	 */
	private boolean isUnlockedVia(String method)
	{
		// Holds only when a signature exists, its method matches, its timestamp is under 30 days
		// old and recomputing it gives the same value.
		String signature = mPreferences.getString("unlocked_signature", null);

		if (signature == null)
		{
			Logger.info(TAG, "no stored signature, not unlocked");
			return false;
		}
		// ensure the methods match
		else if (!TextUtils.equals(method, mPreferences.getString("unlocked_method", null)))
		{
			Logger.info(TAG, "no stored method doesn't match, not unlocked");
			return false;
		}

		long timestamp = mPreferences.getLong("unlocked_timestamp", -1);

		// Long literals are needed because 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 exceeds
		// Integer.MAX_VALUE (2,147,483,647); a missing timestamp of -1 always counts as too old.
		if (timestamp + 30l * 24l * 60l * 60l * 1000l < System.currentTimeMillis())
		{
			Logger.info(TAG, "timestamp is too old, not unlocked");
			// too old
			return false;
		}

		// The signature is recomputed from the stored method and timestamp, so editing the
		// timestamp alone makes the check fail.
		if (!signature.equals(computeSignature(method, timestamp)))
		{
			Logger.info(TAG, "signature doesn't match, not unlocked");
			return false;
		}

		return true;
	}

}
