/*
 * Builds a calendar entry from its JSON object: the shared fields come from Item, and the
 * identifier is read when that key is present.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar item
 *
 */
public class CalendarItem extends Item
{

    public CalendarItem(JSONObject object) throws JSONException
    {
        super(object);
        if (object.has("identifier"))
        {
            identifier = object.getString("identifier");
        }

    }
}
