/*
 * Stand-in for the in-app billing helper of the Google Play store. It talks to no store: the setup succeeds at once and the
 * inventory holds no purchase, unless a test adds one with addPurchase; a test may also make the store unreachable.
 */
package org.dmfs.android.billing.iab;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers setup and inventory queries without a store.
 */
public class BillingHelper
{
	/**
	 * Notified when the setup has finished.
	 */
	public interface OnSetupFinishedListener
	{
		public void onSetupFinished(BillingResult result);
	}

	private final static Map PURCHASES = new LinkedHashMap();
	private final static Map DETAILS = new LinkedHashMap();
	private static boolean sStoreAvailable = true;


	public BillingHelper(Context context, String key)
	{
	}


	/**
	 * Notifies the listener at once, with a successful result unless the store is unreachable.
	 */
	public void startSetup(OnSetupFinishedListener listener)
	{
		listener.onSetupFinished(sStoreAvailable ? new BillingResult(true, "setup successful") : new BillingResult(false, "store not reachable"));
	}


	public boolean isBusy()
	{
		return false;
	}


	/**
	 * Returns the purchases added by {@link #addPurchase(String, Purchase, ProductDetails)}, none by default.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws BillingException
	{
		synchronized (PURCHASES)
		{
			return new Inventory(new LinkedHashMap(PURCHASES), new LinkedHashMap(DETAILS));
		}
	}


	public void dispose()
	{
	}


	/**
	 * Add a purchase to the inventory of all instances. Only for tests.
	 */
	public static void addPurchase(String productId, Purchase purchase, ProductDetails details)
	{
		synchronized (PURCHASES)
		{
			PURCHASES.put(productId, purchase);
			DETAILS.put(productId, details);
		}
	}


	/**
	 * Make the store reachable or not for later setups. Only for tests.
	 */
	public static void setStoreAvailable(boolean available)
	{
		sStoreAvailable = available;
	}


	/**
	 * Remove all purchases added by {@link #addPurchase(String, Purchase, ProductDetails)}.
	 */
	public static void clearPurchases()
	{
		synchronized (PURCHASES)
		{
			PURCHASES.clear();
			DETAILS.clear();
		}
	}
}
