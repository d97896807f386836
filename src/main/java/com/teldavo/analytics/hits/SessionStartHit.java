/*
 * Records a session start as a hit of type session-start; the string given to the constructor is
 * sent under the name key when it is not null.
 */
package com.teldavo.analytics.hits;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStartHit extends Hit
{
    private final String name;

    public SessionStartHit(String name)
    {
        // Every shared field but the timestamp is null, so only timestamp and type come from Hit.
        super(System.currentTimeMillis(), "session-start", null, null, null, null, null);
        this.name = name;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try
        {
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
