/*
 * Records the end of a session as a hit of type session-end carrying the session length in
 * seconds.
 */
package com.teldavo.analytics.hits;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEndHit extends Hit
{
    private final int duration;

    public SessionEndHit(int duration)
    {
        super(System.currentTimeMillis(), "session-end", null, null, null, null, null);
        this.duration = duration;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try
        {
            // Only positive durations are written, so a session shorter than one second, measured
            // as 0, sends no duration key.
            if (duration > 0)
                data.put("duration", duration);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return data;
    }
}
