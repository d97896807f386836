/*
 * Stand-in for the inventory of the in-app billing helper of the Google Play store (see BillingHelper).
 */
package org.dmfs.android.billing.iab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The purchases of the user and the details of the purchased products.
 */
public class Inventory
{
	private final Map mPurchases;
	private final Map mDetails;


	Inventory(Map purchases, Map details)
	{
		mPurchases = purchases;
		mDetails = details;
	}


	public int getPurchaseCount()
	{
		return mPurchases.size();
	}


	/**
	 * Returns the ids of the purchased products, a {@link List} of {@link String}s.
	 */
	public List getProductIds()
	{
		return new ArrayList(mPurchases.keySet());
	}


	public Purchase getPurchase(String id)
	{
		return (Purchase) mPurchases.get(id);
	}


	public ProductDetails getProductDetails(String id)
	{
		return (ProductDetails) mDetails.get(id);
	}
}
