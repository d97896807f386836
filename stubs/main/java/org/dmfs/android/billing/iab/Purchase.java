/*
 * Stand-in for a purchase of the in-app billing helper of the Google Play store (see BillingHelper).
 */
package org.dmfs.android.billing.iab;

/**
 * A purchase with its receipt and signature.
 */
public class Purchase
{
	private final String mReceipt;
	private final String mSignature;


	public Purchase(String receipt, String signature)
	{
		mReceipt = receipt;
		mSignature = signature;
	}


	public String getReceipt()
	{
		return mReceipt;
	}


	public String getSignature()
	{
		return mSignature;
	}
}
