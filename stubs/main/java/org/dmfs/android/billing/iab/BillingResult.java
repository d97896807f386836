/*
 * Stand-in for the result of the in-app billing helper of the Google Play store (see BillingHelper).
 */
package org.dmfs.android.billing.iab;

/**
 * The result of a billing operation.
 */
public class BillingResult
{
	private final boolean mSuccess;
	private final String mMessage;


	public BillingResult(boolean success, String message)
	{
		mSuccess = success;
		mMessage = message;
	}


	public boolean isSuccess()
	{
		return mSuccess;
	}


	public String getMessage()
	{
		return mMessage;
	}
}
