package com.teldavo.analytics;

import com.teldavo.analytics.hits.EventHit;
import com.teldavo.analytics.hits.Hit;
import com.teldavo.analytics.hits.Payload;
import com.teldavo.analytics.hits.PurchaseHit;
import com.teldavo.analytics.hits.ScreenHit;
import com.teldavo.analytics.hits.SessionEndHit;
import com.teldavo.analytics.hits.SessionStartHit;
import com.teldavo.analytics.hits.SystemInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Process-wide, static collector. Hits are buffered in memory until a sender takes them with
 * lockHits and releases them with confirmSent or unlockHits.
 */
public class Analytics
{

    /**
     * Implement this Listener if you want to know when a batch is ready to be sent.
     */
    public interface BatchListener
    {
        /**
         * Called when events are ready to be sent.
         */
        public void onBatchReady();
    }

    /**
     * Fair lock, held from lockHits until confirmSent or unlockHits. addHit does not take it, so
     * hits can still arrive during a send; confirmSent removes only the copied instances.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);

    /**
     * A synchronized list containing all hits.
     */
    private static List hits = Collections.synchronizedList(new ArrayList(40));

    /**
     * Level of the token bucket in milliseconds. It refills by half the time elapsed since the last hit, holds at most
     * 60000, and every accepted hit takes 1000 from it.
     */
    private static long tokenBucketMillis = 60000;

    /**
     * Off by default, so every recording method does nothing until enable() is called.
     */
    private static boolean enabled = false;
    private static boolean listening = false;

    private static long lastTickMillis = System.currentTimeMillis();

    private static long sessionStartMillis = System.currentTimeMillis();
    /**
     * Held weakly so analytics never keeps the listener alive. Once it is collected, notifications
     * stop without any error.
     */
    private static WeakReference listener;

    public static void enable() 
	{
		enabled = true;
	}
    
    public static void disable()
	{
		enabled = false;
	}

    /**
     * Also resets the token bucket to 60000 and restarts its clock from now.
     */
    public static void setListener(BatchListener l)
    {
        listening = true;
        listener = new WeakReference(l);
        tokenBucketMillis = 60 * 1000;
        lastTickMillis = System.currentTimeMillis();
    }
    
    private static boolean isEnabled()
	{
		return enabled;
	}

    /**
     * Request the library to send a new event batch immediately. If there is no event waiting it won't be sent.
     */
    public static void triggerSendBatch()
    {
		if (isEnabled()) {
			// No notification when the buffer is empty.
			if (listener != null && hits.size() > 0) {
				BatchListener batchListener = (BatchListener) listener.get();
				if (batchListener != null) {
					batchListener.onBatchReady();
				}
			}
		}
    }

    /**
     * Free the session, start a new one.
     * 
     * @param appleCampaignToken
     */
    public static void sessionStart(String appleCampaignToken)
	{
		if (isEnabled()) {
			touchSessionStart();
			addHit(new SessionStartHit(appleCampaignToken));
		}
	}
    
    /**
     * Manually close the session
     */
    public static void sessionEnd()
	{
		if (isEnabled()) {
			// Whole seconds since the last sessionStart, or since class load if none; 90500 ms
			// gives 90.
			int duration = (int) ((System.currentTimeMillis() - sessionStartMillis) / 1000);
			addHit(new SessionEndHit(duration));
		}
	}

    /**
     * Add an event
     * 
     * @param category
     * @param name
     * @param label
     * 
     * @param pageId
     * @param itemId
     * @param currentProductIdentifier 
     */
    public static void event(String category, String name, String label, String pageId, String itemId, String currentProductIdentifier)
	{
		if (isEnabled()) {
			addHit(new EventHit(name, category, label, pageId, itemId, currentProductIdentifier));
		}
	}

    /**
     * Add purchase event
     * 
     * @param transactionId
     * @param purchaseState
     * @param price
     * @param currency
     * @param errorDescription
     * 
     * @param currentProductIdentifier 
     */
    public static void purchase(String transactionId, PurchaseState purchaseState, float price, String currency, String errorDescription, String currentProductIdentifier)
	{
		if (isEnabled()) {
			addHit(new PurchaseHit(transactionId, purchaseState, price, currency, errorDescription, currentProductIdentifier));
		}
	}

    /**
     * Add screen event
     * 
     * @param screenName
     * @param pageId
     * @param itemId
     */
    public static void screen(String screenName, String pageId, String itemId)
	{
		if (isEnabled()) {
			addHit(new ScreenHit(screenName, pageId, itemId));
		}
	}

    /**
     * Add hit if allowed by current analytics settings.
     * 
     * @param hit
     */
    private synchronized static void addHit(Hit hit)
	{
		// A hit without a token is dropped, but the listener check below still runs.
		if (tryConsumeToken()) {
			hits.add(hit);
		}
		// notify the listener once 20 hits have accumulated or the session has ended
		if (listener != null) {
			BatchListener batchListener = (BatchListener) listener.get();
			// With 20 or more buffered hits, every further hit notifies again until a sender
			// drains the buffer.
			if (batchListener != null && (hits.size() >= 20 || hit instanceof SessionEndHit)) {
				batchListener.onBatchReady();
			}
		}
	}

    private static void touchSessionStart()
    {
        sessionStartMillis = System.currentTimeMillis();
    }

    /*
     * Token bucket filter: refills the bucket and takes one token from it if possible.
     */
    private static boolean tryConsumeToken()
    {
        long now = System.currentTimeMillis();

        // Refill by half the time since the last hit; a 10 s gap adds 5000.
        tokenBucketMillis += (now - lastTickMillis) / 2;

        // The bucket holds at most 60000, so a burst takes 60 hits before the 1000 check below fails.
        tokenBucketMillis = Math.min(tokenBucketMillis, 60000);

        lastTickMillis = now;

        boolean accept = tokenBucketMillis >= 1000;

        if (accept)
        {
            tokenBucketMillis -= 1000;
        }

        return accept;
    }

    /**
     * The caller must release the lock with confirmSent or unlockHits.
     */
    public static List lockAllHits()
    {
        return lockHits(-1);
    }

    /**
     * A count of 0 or less means all hits; a count of 50 with 30 buffered takes 30. The result is
     * a snapshot copy, and the lock stays held after return.
     */
    public static List lockHits(int count)
    {
        lock.lock();
        return new ArrayList(count <= 0 ? hits : hits.subList(0, Math.min(count, hits.size())));
    }

    /**
     * Must run on the thread that called lockHits, or ReentrantLock throws
     * IllegalMonitorStateException. A null list only releases the lock. Removal is by identity,
     * since Hit does not override equals.
     */
    public static void confirmSent(List hits)
    {
        if (hits != null)
        {
            Analytics.hits.removeAll(hits);
        }
        lock.unlock();
    }

    public static void unlockHits()
    {
        lock.unlock();
    }

    public static JSONObject buildPayload(List hits, SystemInfo systemInfo, String uuid)
    {
        // Passes seconds, matching the seconds held in each Hit.
        return Payload.buildPayload(systemInfo, hits, System.currentTimeMillis() / 1000, uuid);
    }
}
