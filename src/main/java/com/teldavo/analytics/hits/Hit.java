/*
 * Holds the fields every analytics hit shares and turns them into a JSON object; each subclass
 * calls toJson first and then adds its own keys to the object it returns.
 */
package com.teldavo.analytics.hits;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Hit
{
    private final long timestamp;
    private final String type;

    private final String pageId;
    private final String itemId;
    private final String cityId;


    private final String productIdentifier;
    private final String url;

    public Hit(long timestampInMillis, String type, String pageId, String itemId, String cityId, String productIdentifier, String url)
    {
        // Stored in whole seconds by integer division, so 1234567 ms becomes 1234 and the
        // remaining milliseconds are dropped.
        this.timestamp = timestampInMillis / 1000;
        this.type = type;
        this.pageId = pageId;
        this.itemId = itemId;
        this.cityId = cityId;
        this.productIdentifier = productIdentifier;
        this.url = url;
    }

    /**
     * Get this Hit as a JSON object.
     *
     * @return A JSON object representing this hit.
     */
    public JSONObject toJson()
    {
        JSONObject data = new JSONObject();

        try
        {
            // The timestamp is always written; every other field is written only when non-null, so
            // absent fields are omitted rather than sent as null.
            data.put("timestamp", timestamp);
            if (type != null)
                data.put("type", type);
            if (pageId != null)
                data.put("pageId", pageId);
            if (itemId != null)
                data.put("itemId", itemId);
            if (cityId != null)
                data.put("cityId", cityId);
            if (productIdentifier != null)
                data.put("productIdentifier", productIdentifier);
            if (url != null)
                data.put("url", url);

        }
        catch (JSONException e)
        {
            // On a JSONException the stack trace is printed and the object is returned with the
            // keys set so far.
            e.printStackTrace();
        }

        return data;
    }
}
