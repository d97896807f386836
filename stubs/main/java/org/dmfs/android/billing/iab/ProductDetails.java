/*
 * Stand-in for the product details of the in-app billing helper of the Google Play store (see BillingHelper).
 */
package org.dmfs.android.billing.iab;

/**
 * The price of a product.
 */
public class ProductDetails
{
	private final String mCurrency;
	private final Number mPrice;
	private final String mPriceText;


	public ProductDetails(String currency, Number price, String priceText)
	{
		mCurrency = currency;
		mPrice = price;
		mPriceText = priceText;
	}


	public String getCurrency()
	{
		return mCurrency;
	}


	public Number getPrice()
	{
		return mPrice;
	}


	public String getPriceText()
	{
		return mPriceText;
	}
}
