/*
 * Describes one user event as a hit of type event, adding its name, category and label to the
 * common fields that Hit serializes.
 */
package com.teldavo.analytics.hits;

import org.json.JSONException;
import org.json.JSONObject;

public class EventHit extends Hit
{
    private final String name;
    private final String category;
    private final String label;

    public EventHit(String name, String category, String label, String pageId, String itemId, String productIdentifier)
    {
        // The cityId and url slots are passed as null, so Hit never writes those keys for an
        // event.
        super(System.currentTimeMillis(), "event", pageId, itemId, null, productIdentifier, null);
        this.name = name;
        this.category = category;
        this.label = label;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try
        {
            // Keys whose value is null are left out rather than written as JSON null.
            if (name != null)
                data.put("name", name);
            if (category != null)
                data.put("category", category);
            if (label != null)
                data.put("label", label);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
