/*
 * Talks to a remote JSON page API for the calendar content provider. It builds request URLs from
 * string-resource templates, downloads pages with a stored API token, and parses them into
 * TopCategory, Section and Item objects. It then writes the page, its sections, its items and
 * their links into the SQLite database in one transaction. A per-install UID is kept in shared
 * preferences and reused for tracking parameters, sales reports and analytics. reportSale and
 * sendAnalytics post JSON, and loadTopItems fetches a ranked page list and returns it as
 * ContentValues without storing the items.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.teldavo.analytics.Analytics;
import com.teldavo.analytics.hits.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dmfs.android.calendarcontent.license.HttpFetcher;
import org.dmfs.android.calendarcontent.license.HttpPoster;
import org.dmfs.android.calendarcontent.license.SyncResult;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretCallback;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.text.Strings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service helper for the teldavo API.
 */
public class ServiceHelper extends AbstractServiceHelper
{

    private final SQLiteDatabase database;
    private final Context context;
    /**
     * URL template with {locale} and {location} placeholders, filled by getStartPageUrl.
     */
    private final String startPageUrl;
    /**
     * Same placeholders plus {itemid}; filled by getPageUrl.
     */
    private final String pageUrl;
    /**
     * Stable per-install id, read once in the constructor and sent with tracking parameters, sale
     * reports and analytics payloads.
     */
    private final String uid;
    private final SharedPreferences preferences;
    private final String packageName;


    public ServiceHelper(Context context, SQLiteDatabase database)
    {
        this.database = database;
        this.context = context.getApplicationContext();
        // The preferences file is named after the package with a _preferences suffix; it holds the
        // UID and the current subscription id.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        String possibleUid = preferences.getString("UID", null);
        if (possibleUid == null)
        {
            // nameUUIDFromBytes hashes the device identifier into a name-based UUID, so the same
            // identifier always yields the same UID, even if the stored value is lost.
            possibleUid = UUID.nameUUIDFromBytes(getDeviceIdentifier(context).getBytes()).toString();
            // commit writes synchronously, so the UID is on disk before the constructor returns.
            preferences.edit().putString("UID", possibleUid).commit();
        }
        uid = possibleUid;

        packageName = context.getPackageName();

        // the urls are set in the string resources org_dmfs_android_calendarcontent_start_page_url and
        // org_dmfs_android_calendarcontent_page_url

        Resources res = this.context.getResources();
        // getIdentifier looks up the resource by name and returns 0 when the app defines no such
        // string. Construction then fails with a RuntimeException instead of leaving the URL null.
        int start_id = res.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
        if (start_id == 0)
        {
            throw new RuntimeException("could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
        }
        int page_id = res.getIdentifier("org_dmfs_android_calendarcontent_page_url", "string", packageName);
        if (page_id == 0)
        {
            throw new RuntimeException(
                    "could not get page url, forgot to set org_dmfs_android_calendarcontent_page_url?");
        }

        startPageUrl = res.getString(start_id);
        pageUrl = res.getString(page_id);

    }


    public String getUid()
    {
        return uid;
    }


    /**
     * Syncs one page URL into the database. It returns -1 after marking the URL failed on any load
     * or parse failure, and 0 when the server reports no change. Otherwise it returns the id the
     * page row was stored under. An itemId of 0 means the page is new, and its id is then taken
     * from the parsed JSON.
     */
    @Override
    public long syncPage(long itemId, String url, String etag)
    {
        // Kept because itemId is replaced below when it is 0, and the icon column is written only
        // for pages that started out new.
        long originalItemId = itemId;
        SyncResult syncResult = null;

        // Get the secret
        try
        {
            SecretCallback holder = new SecretCallback();
            Secret apiToken = SecretProvider.INSTANCE.getSecret(context, "api_token", holder);
            // Token lookup and loading sit inside the try, so a failure there is handled the same
            // way as a failed download.
            apiToken.load(context, holder);

            // Make the actual call
            syncResult = HttpFetcher.fetch(url, etag, "Token token=\"" + apiToken.getValue() + "\"",
                    new HttpFetcher.Header("Accept", "application/vnd.teldavo; version=1"));
        }
        catch (Exception e)
        {
            markFailed(database, url);
            return -1;
        }

        if (syncResult == null)
        {
            // couldn't load the resource
            markFailed(database, url);
            return -1;
        }
        // An unchanged response means the etag still matches; only the age counter is reset, and
        // nothing is parsed or written.
        if (syncResult.status == SyncResult.Status.UNCHANGED)
        {
            // no changes for this feed, reset age counter
            resetAge(database, url);
            return 0;
        }

        /*
         * parse JSON response
         */

        TopCategory topCategory = null;
        try
        {
            // The JSON text is read from getName, while getDigest below supplies the value stored
            // as the page etag.
            JSONObject object = new JSONObject(syncResult.getName());
            topCategory = new TopCategory(object);
        }
        catch (JSONException e)
        {
            // parse error, mark as failed
            markFailed(database, url);
            e.printStackTrace();
            return -1;
        }

        String locale = Locale.getDefault().getLanguage();

        try
        {
            // Example: syncPage(0, url, etag) for a page whose JSON has item_id 42 stores the row
            // as 42 and returns 42.
            if (itemId == 0)
            {
                itemId = topCategory.itemId;
            }

            // Everything from here to setTransactionSuccessful runs in one transaction. The
            // finally block ends it, so an exception in any insert rolls back the whole page and
            // propagates to the caller.
            database.beginTransaction();

            /*
             * insert the top category as page item
             */

            ContentValues itemValues = new ContentValues();

            // insert icon
            long icon_id = -1;
            if (!TextUtils.isEmpty(topCategory.getIcon().url))
            {
                icon_id = insertIcon(database, topCategory.getIcon().url, topCategory.getIcon().etag);
            }

            // save subscription id for this top category to use it if one of the subscriptions is purhased
            if (topCategory.subscriptionId != null && !TextUtils.equals(topCategory.subscriptionId, preferences.getString("com.teldavo.current_subscription_id", null)))
            {
                // Only a non-null id that differs from the stored one is saved and announced, so
                // observers are notified once per actual change. This preference write is not part
                // of the database transaction.
                preferences.edit().putString("com.teldavo.current_subscription_id", topCategory.subscriptionId).apply();

                // notify observers of the subscription change
                context.getContentResolver().notifyChange(CalendarContentContract.SubscriptionId.getContentUri(context), null, false);
            }

            // The page row is keyed on _id, which is the column insertOrUpdate below is given to
            // match on.
            itemValues.put("_id", itemId);
            itemValues.put("api_id",
                    CalendarContentContract.ContentItem.getApiId(itemId));
            itemValues.put("description", topCategory.description);
            itemValues.put("etag", syncResult.getDigest());
            itemValues.put("locale", locale);
            itemValues.put("title", topCategory.getTitle());
            itemValues.put("season", topCategory.season);
            itemValues.put("sport", topCategory.sport);
            itemValues.put("country", topCategory.country);
            itemValues.put("subtitle", topCategory.subtitle);
            itemValues.put("type", "page");
            itemValues.put("url", url);
            // An existing page keeps its current icon_id; the icon is still inserted above, but it
            // is not linked here.
            if (originalItemId == 0)
            {
                itemValues.put("icon_id", icon_id);
            }
            itemValues.put("category", topCategory.category);
            itemValues.put("last_download_time", System.currentTimeMillis());
            itemValues.put("last_fail_time", -1);

            // insert or update the item
            insertOrUpdate(database, "content_items", itemValues, new String[] {
                    "_id"
            });

            /*
             * insert sections
             */
            for (int sectionIndex = 0; sectionIndex < topCategory.getSectionCount(); ++sectionIndex)
            {
                Section section = topCategory.getSection(sectionIndex);
                // Each section is stored under the page id by its index, so section order follows
                // the JSON array.
                long sectionId = insertSection(database, itemId, sectionIndex, section.name, section.description);

                Item[] items = section.items;
                for (int itemIndex = 0; itemIndex < items.length; ++itemIndex)
                {
                    Item subItem = items[itemIndex];

                    // insert icon
                    long subIconId = -1;
                    if (!TextUtils.isEmpty(subItem.getIcon().url))
                    {
                        subIconId = insertIcon(database, subItem.getIcon().url, Strings.normalize(subItem.getIcon().etag));
                    }

                    // insert item
                    ContentValues subItemValues = new ContentValues();

                    // Each sub-item id combines the page's api id with the item's own id, so equal
                    // item ids under pages with different api ids give different row ids.
                    subItemValues.put("_id",
                            packIds(CalendarContentContract.ContentItem.getApiId(itemId), subItem.itemId));
                    subItemValues.put("api_id", subItem.itemId);
                    subItemValues.put("locale", locale);
                    subItemValues.put("title", subItem.getTitle());
                    subItemValues.put("icon_id", subIconId);
                    subItemValues.put("season", subItem.season);
                    subItemValues.put("sport", subItem.sport);
                    subItemValues.put("subtitle", subItem.subtitle);
                    subItemValues.put("country", subItem.country);
                    subItemValues.put("description", subItem.description);
                    subItemValues.put("category", subItem.category);

                    // Any Item that is not a CalendarItem, including PageItem, is stored as a
                    // page.
                    if (subItem instanceof CalendarItem)
                    {
                        subItemValues.put("type", "calendar");
                    }
                    else
                    {
                        subItemValues.put("type", "page");
                    }
                    subItemValues.put("url", subItem.getUrl());

                    // insert or update the item
                    insertOrUpdate(database, "content_items", subItemValues, new String[] {
                            "_id"
                    });

                    // insert or update link
                    insertLink(database, sectionId, itemIndex,
                            packIds(CalendarContentContract.ContentItem.getApiId(itemId), subItem.itemId));
                }

                // update section item count and positions
                updateSectionItems(database, sectionId, items.length);
            }

            // update total item count and positions
            updatePageSections(database, itemId, topCategory.getSectionCount());

            // Reached only when every insert above succeeded; without this call the finally block
            // discards the writes.
            database.setTransactionSuccessful();

            return itemId;
        }
        finally
        {
            database.endTransaction();
        }

    }


    @Override
    public String getStartPageUrl(String language, String location)
    {
        // Placeholders are replaced literally; unlike loadTopItems, language and location are not
        // URL-encoded here.
        return startPageUrl.replace("{locale}", language).replace("{location}", location);
    }


    @Override
    public String getPageUrl(long identifier, String language, String location)
    {
        // Every occurrence of each placeholder is replaced. Example: identifier 17 turns each
        // {itemid} into 17.
        return pageUrl.replace("{locale}", language) //
                .replace("{location}", location) //
                .replace("{itemid}", String.valueOf(identifier));
    }


    @Override
    public String addTrackingParameters(String url, String alarm)
    {
        // The URL must already carry a query string, since parameters are appended with & rather
        // than ?. Example: with alarm 5, the result ends in &al=5&u= followed by the UID.
        if (alarm != null)
        {
            return url + "&al=" + alarm + "&u=" + uid;
        }
        else
        {
            return url + "&u=" + uid;
        }
    }


    /**
     * Combines the api id of a page and the id of one of its items into a single id.
     */
    private long packIds(long itemId, long identifier)
    {
        // Example: api id 3 and item 7 give 3 * 4294967296 + 7 = 12884901895. identifier must be
        // non-negative and below 2^32 to stay out of the high half.
        return (itemId << 32) + identifier;
    }


    /**
     * Posts one purchase to the sales statistics endpoint and returns true only for an OK
     * response. A null result, any other status, or any exception, including one from token
     * loading, gives false.
     */
    @Override
    public boolean reportSale(String productId, String orderId, String purchaseData, String formatPrice, float price,
            String priceCurrencyCode)
    {
        String salesStatUrl = "https://api.teldavo.com/sales_stats" //
                + "?identifier={identifier}" //
                + "&device_uuid={uuid}" //
                + "&app_identifier={package_name}";

        try
        {
            // post sale stats
            JSONObject postdata = new JSONObject();
            // The raw purchase data is sent Base64-encoded without line breaks, so it fits in a
            // single JSON string.
            postdata.put("receipt", Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP));
            // Seconds since the epoch, not milliseconds.
            postdata.put("timestamp", System.currentTimeMillis() / 1000L);
            postdata.put("price", price);
            postdata.put("priceLocale", priceCurrencyCode);
            postdata.put("formattedPrice", formatPrice);
            postdata.put("uniqueIdentifier", uid);
            postdata.put("productIdentifier", productId);
            postdata.put("appPackage", packageName);

            // Each value is URL-encoded before substitution, so characters such as & or spaces in
            // the product id cannot break the query.
            String url = salesStatUrl //
                    .replace("{identifier}", URLEncoder.encode(productId, "UTF-8")) //
                    .replace("{uuid}", URLEncoder.encode(uid, "UTF-8")) //
                    .replace("{package_name}", URLEncoder.encode(packageName, "UTF-8"));

            SecretCallback holder = new SecretCallback();
            Secret apiToken = SecretProvider.INSTANCE.getSecret(context, "api_token", holder);
            apiToken.load(context, holder);

            SyncResult result = HttpPoster.post(url, postdata.toString(), "Token token=\"" + apiToken.getValue() + "\"",
                    new HttpPoster.Header("content-type", "application/json"));
            if (result == null || result.status != SyncResult.Status.OK)
            {
                // failed
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }


    /**
     * Sends all locked analytics hits in one POST. Every exit releases the lock with unlockHits,
     * except an OK response, which calls confirmSent with the same list instead.
     */
    @Override
    public void sendAnalytics(SystemInfo systemInfo)
    {
        List hits = Analytics.lockAllHits();

        // The lock taken above is released even when there is nothing to send.
        if (hits == null || hits.size() == 0)
        {
            // no events to send;
            Analytics.unlockHits();
            return;
        }

        // try and send analytics events
        try
        {
            // Get the secret
            SecretCallback holder = new SecretCallback();
            Secret apiToken = SecretProvider.INSTANCE.getSecret(context, "api_token", holder);
            apiToken.load(context, holder);

            // Make the actual call
            SyncResult syncResult = HttpPoster.post("https://analytics.teldavo.com/collect/",
                    Analytics.buildPayload(hits, systemInfo, getUid()).toString(),
                    "Token token=\"" + apiToken.getValue() + "\"", new HttpPoster.Header("content-type", "application/json"));

            // On failure the hits are left unconfirmed and released.
            if (syncResult == null || syncResult.status != SyncResult.Status.OK)
            {
                Analytics.unlockHits();
            }
            else
            {
                // load was successful, so confirm that hits were sent
                Analytics.confirmSent(hits);
            }
        }
        catch (Exception e)
        {
            Analytics.unlockHits();
        }
    }


    /**
     * Fetches a ranked list of pages for the current locale and country and returns up to limit of
     * them as ContentValues rows of type page; calendar entries are skipped. It returns null when
     * the token or download fails, when the server reports no change, or when the JSON cannot be
     * parsed. Icons are written to the database, but the items themselves are only returned.
     */
    @Override
    public List loadTopItems(int limit)
    {
        String language = Locale.getDefault().getLanguage();

        // Ten more than limit are requested because calendar entries are dropped below without
        // counting toward limit. Example: limit 5 asks for top=15.
        String requestUrl = "https://api.teldavo.com/pages" //
                + "?top=" + (limit + 10) //
                + "&locale={locale}" //
                + "&location={location}";

        try
        {
            requestUrl = requestUrl //
                    .replace("{locale}", URLEncoder.encode(language, "UTF-8")) //
                    .replace("{location}", URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 not supported
            e.printStackTrace();
        }

        SyncResult syncResult = null;
        try
        {
            SecretCallback holder = new SecretCallback();
            Secret apiToken = SecretProvider.INSTANCE.getSecret(context, "api_token", holder);
            apiToken.load(context, holder);

            syncResult = HttpFetcher.fetch(requestUrl, null, "Token token=\"" + apiToken.getValue() + "\"",
                    new HttpFetcher.Header("Accept", "application/vnd.teldavo; version=1"));
        }
        catch (Exception e)
        {
            // that didn't load, return null
            return null;
        }

        if (syncResult == null)
        {
            // nothing loaded, return null
            return null;
        }
        if (syncResult.status == SyncResult.Status.UNCHANGED)
        {
            // no changes for this feed
            return null;
        }

        /*
         * parse JSON response
         */

        TopCategory topCategory = null;
        try
        {
            JSONObject object = new JSONObject(syncResult.getName());
            topCategory = new TopCategory(object);
        }
        catch (JSONException e)
        {
            // parse error, mark as failed
            markFailed(database, requestUrl);
            e.printStackTrace();
            return null;
        }

        // create the list that we will populate with content items to return
        List<ContentValues> items = new ArrayList<ContentValues>(16);

        // Counts only returned page entries. Because it is checked after incrementing, a limit of
        // 0 or below never matches, and every page entry in the response is returned.
        int count = 0;

        for (int sectionIndex = 0; sectionIndex < topCategory.getSectionCount(); ++sectionIndex)
        {
            Section section = topCategory.getSection(sectionIndex);
            for (Item subItem : section.items)
            {
                ContentValues itemValues = new ContentValues();

                // insert icon
                long icon_id = -1;
                if (!TextUtils.isEmpty(subItem.getIcon().url))
                {
                    icon_id = insertIcon(database, subItem.getIcon().url, Strings.normalize(subItem.getIcon().etag));
                }

                // Unlike in syncPage, _id is the item's own id, not packed with a page id.
                itemValues.put("_id", subItem.itemId);
                itemValues.put("api_id", subItem.itemId);
                itemValues.put("locale", language);
                itemValues.put("title", subItem.getTitle());
                itemValues.put("icon_id", icon_id);
                itemValues.put("season", subItem.season);
                itemValues.put("sport", subItem.sport);
                itemValues.put("subtitle", subItem.subtitle);
                itemValues.put("country", subItem.country);
                itemValues.put("description", subItem.description);
                itemValues.put("category", subItem.category);
                itemValues.put("url", subItem.getUrl());

                // Calendar entries are skipped after their icon has already been inserted, and
                // they do not advance count.
                if (subItem instanceof CalendarItem)
                {
                    continue;
                }
                else
                {
                    itemValues.put("type", "page");
                }

                // insert item
                items.add(itemValues);

                count += 1;

                // did we load all content items we need?
                if (count == limit)
                {
                    // Example: with limit 3 and entries page, calendar, page, page, the loop
                    // returns after the fourth entry with three rows.
                    return items;
                }
            }
        }

        // Reached when the response runs out before limit page entries are found, so the list can
        // be shorter than limit, or empty.
        return items;
    }
}
