/*
 * Records a screen view as a hit of type screen, adding the screen name to the page and item ids
 * that Hit writes.
 */
package com.teldavo.analytics.hits;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenHit extends Hit
{
    private final String name;

    public ScreenHit(String name, String pageId, String itemId)
    {
        super(System.currentTimeMillis(), "screen", pageId, itemId, null, null, null);
        this.name = name;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try
        {
            // A null name leaves the name key out.
            if (name != null)
                data.put("name", name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
