/*
 * Builds a page entry from JSON: the shared fields come from Item, and the identifier is read from
 * page_identifier when present.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page item
 *
 */
public class PageItem extends Item
{

    public PageItem(JSONObject object) throws JSONException
    {
        super(object);
        if (object.has("page_identifier"))
        {
            identifier = object.getString("page_identifier");
        }
    }

}
