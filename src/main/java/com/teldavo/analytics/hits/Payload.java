/*
 * Assembles the body for one batch: a system object built from SystemInfo, the send time in
 * seconds, a uuid and an array of each hit's toJson output in list order.
 */
package com.teldavo.analytics.hits;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Payload
{

    /**
     * On a JSONException the object is returned with whatever keys were set before it. Every
     * element of hits must be a Hit.
     */
    public static JSONObject buildPayload(SystemInfo systemInfo, List hits, long currentTimeInSeconds, String uuid)
    {
        JSONObject payload = new JSONObject();

        try
        {
            // A null systemInfo throws NullPointerException inside buildSystemInfo, which the
            // JSONException handler does not catch.
            payload.put("system", buildSystemInfo(systemInfo));
            payload.put("timestamp", currentTimeInSeconds);
            payload.put("uuid", uuid);

            JSONArray jsonHits = new JSONArray();

            for (Object hit: hits)
            {
                // An element that is not a Hit makes this cast throw ClassCastException, which
                // also escapes the handler.
                jsonHits.put(((Hit) hit).toJson());
            }

            payload.put("hits", jsonHits);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return payload;
    }

    private static JSONObject buildSystemInfo(SystemInfo systemInfo)
    {
        JSONObject payload = new JSONObject();
        try
        {
            // The package name goes under appBundleIdentifier and getProduct under
            // deviceHardwareModel; org.json drops a key whose value is null.
            payload.put("language", systemInfo.getLanguage());
            payload.put("country", systemInfo.getCountry());
            payload.put("screenResolution", systemInfo.getScreenResolution());
            payload.put("appBundleIdentifier", systemInfo.getAppPackageName());
            payload.put("appVersion", systemInfo.getAppVersion());
            payload.put("deviceHardwareModel", systemInfo.getProduct());
        }
        catch (JSONException e)
        {
            // A failure here leaves a partial system object, which buildPayload still attaches.
            e.printStackTrace();
        }
        return payload;
    }
}
