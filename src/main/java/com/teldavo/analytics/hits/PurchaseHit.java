/*
 * Records one purchase step as a hit of type purchase, carrying transaction id, state, price,
 * currency, error text and product identifier; page, item, city and url are passed as null so Hit
 * omits them.
 */
package com.teldavo.analytics.hits;

import com.teldavo.analytics.PurchaseState;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHit extends Hit
{

    private final String transactionId;
    private final PurchaseState state;
    /**
     * Filled by autoboxing the constructor's float, so it is never null and price is always
     * written, a price of 0 included.
     */
    private final Float price;
    private final String currency;
    private final String errorDescription;

    public PurchaseHit(String transactionId, PurchaseState state, float price, String currency, String errorDescription, String productIdentifier)
    {
        super(System.currentTimeMillis(), "purchase", null, null, null, productIdentifier, null);
        this.transactionId= transactionId;
        this.state = state;
        this.price = price;
        this.currency = currency;
        this.errorDescription = errorDescription;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try
        {
            if (transactionId != null)
                data.put("transactionId", transactionId);
            // The state is sent in its lowercase toString form, so SUCCEEDED becomes succeeded; a
            // null state leaves the key out.
            if (state != null)
                data.put("state", state.toString());
            if (price != null)
                data.put("price", price);
            if (currency != null)
                data.put("currency", currency);
            if (errorDescription != null)
                data.put("errorDescription", errorDescription);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return data;
    }
}
