/*
 * Checks the hit recorder under Robolectric: that hits are kept only while it is enabled, the JSON
 * that buildPayload renders from them, when the batch listener is called, and how locking and
 * confirming hits splits the queue. Each test starts and ends by locking every pending hit and
 * confirming it, so the queue is empty whatever an earlier test left. Whenever a test locks hits,
 * it follows with unlockHits or confirmSent before going on.
 */
package com.teldavo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldavo.analytics.hits.SystemInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * A one-element array, because the listener lambda cannot change a local int; it counts how
     * often a batch was reported.
     */
    private final int[] batches = new int[1];
    private final Analytics.BatchListener listener = () -> batches[0]++;


    @Before
    public void listen()
    {
        // Drains whatever is pending before the listener is set, so earlier hits neither count
        // toward a batch nor show up in the checks.
        Analytics.confirmSent(Analytics.lockAllHits());
        Analytics.setListener(listener);
    }


    @After
    public void disable()
    {
        // Turns recording off first, then drains, leaving the recorder off and empty for the next
        // test.
        Analytics.disable();
        Analytics.confirmSent(Analytics.lockAllHits());
    }


    @Test
    public void hitsAreRecordedOnlyWhenEnabledAndRenderedWithTheirKeys() throws Exception
    {
        // Recording is still off here, so this hit is dropped and the lock finds nothing.
        Analytics.screen("ignored", null, null);
        assertEquals(0, Analytics.lockAllHits().size());
        Analytics.unlockHits();

        Analytics.enable();
        Analytics.sessionStart("campaign");
        Analytics.event("category", "name", null, "page", "item", "product");
        Analytics.screen("home", "page", null);
        Analytics.purchase("order", PurchaseState.SUCCEEDED, 1.5f, "EUR", null, "product");
        // Waits just over one second, so the session-end hit checked below carries a duration of
        // 1.
        Thread.sleep(1100);
        Analytics.sessionEnd();

        List hits = Analytics.lockAllHits();
        // Renders the locked hits with the fixed Device values and "uuid"; the checks read hits in
        // recording order, from session start at index 0 to session end at index 4.
        JSONObject payload = Analytics.buildPayload(hits, new Device(), "uuid");
        Analytics.unlockHits();
        JSONArray json = payload.getJSONArray("hits");
        assertEquals("session-start/campaign", json.getJSONObject(0).getString("type") + "/" + json.getJSONObject(0).getString("name"));
        JSONObject event = json.getJSONObject(1);
        assertEquals("name/category/page/item/product", event.getString("name") + "/" + event.getString("category") + "/" + event.getString("pageId") + "/"
            + event.getString("itemId") + "/" + event.getString("productIdentifier"));
        // Null arguments leave their keys out instead of writing nulls: the event has no label,
        // the screen has no itemId and the purchase has no errorDescription.
        assertFalse(event.has("label"));
        assertFalse(json.getJSONObject(2).has("itemId"));
        JSONObject purchase = json.getJSONObject(3);
        assertEquals("purchase/succeeded/1.5/EUR", purchase.getString("type") + "/" + purchase.getString("state") + "/" + purchase.getDouble("price") + "/" + purchase.getString("currency"));
        assertFalse(purchase.has("errorDescription"));
        assertEquals(1, json.getJSONObject(4).getInt("duration"));
        assertEquals("uuid/de/DE/800x480/org.example/1.0/phone", payload.getString("uuid") + "/" + payload.getJSONObject("system").getString("language")
            + "/" + payload.getJSONObject("system").getString("country") + "/" + payload.getJSONObject("system").getString("screenResolution") + "/"
            + payload.getJSONObject("system").getString("appBundleIdentifier") + "/" + payload.getJSONObject("system").getString("appVersion") + "/"
            + payload.getJSONObject("system").getString("deviceHardwareModel"));
        // The payload timestamp is in seconds, so it is compared with the clock divided by 1000
        // and allowed to differ by less than 5.
        assertTrue(Math.abs(payload.getLong("timestamp") - System.currentTimeMillis() / 1000) < 5);
    }


    @Test
    public void listenerIsToldAtTwentyHitsAndAtSessionEnd()
    {
        Analytics.enable();
        Analytics.sessionEnd();
        // A session end alone already reports a batch.
        assertEquals(1, batches[0]);
        // The session-end hit plus these 18 screens make 19 pending hits, one short of a batch, so
        // the count stays at 1.
        for (int i = 0; i < 18; ++i)
        {
            Analytics.screen("screen", null, null);
        }
        assertEquals(1, batches[0]);
        Analytics.screen("twentieth", null, null);
        assertEquals(2, batches[0]);
    }


    @Test
    public void lockedHitsAreCopiedAndOnlyTheSentOnesRemoved() throws Exception
    {
        Analytics.enable();
        Analytics.screen("a", null, null);
        Analytics.screen("b", null, null);
        // Locks a single hit. Hit "c" is recorded while it is locked, yet the locked list still
        // has one entry; confirming it removes only that hit, leaving two.
        List sent = Analytics.lockHits(1);
        Analytics.screen("c", null, null);
        assertEquals(1, sent.size());
        Analytics.confirmSent(sent);

        List left = Analytics.lockAllHits();
        Analytics.unlockHits();
        assertEquals(2, left.size());
    }

    /**
     * Fixed system values whose output the payload assertion spells out as
     * "de/DE/800x480/org.example/1.0/phone".
     */
    private static class Device implements SystemInfo
    {
        public String getScreenResolution()
        {
            return "800x480";
        }

        public String getAppPackageName()
        {
            return "org.example";
        }

        public String getLanguage()
        {
            return "de";
        }

        public String getProduct()
        {
            return "phone";
        }

        public String getCountry()
        {
            return "DE";
        }

        public String getAppVersion()
        {
            return "1.0";
        }
    }
}
