/*
 * Parses one section of a page: an optional name and description, then a required items array.
 * Each entry in that array carries an item_class and a nested item object, and the class decides
 * which Item subclass is built for that slot.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section within a top category.
 *
 */
public class Section
{

    public final Item[] items;
    public final String name;
    public final String description;


    public Section(JSONObject object) throws JSONException
    {
        if (object.has("name"))
        {
            name = object.getString("name");
        }
        else
        {
            name = null;
        }
        if (object.has("description"))
        {
            description = object.getString("description");
        }
        else
        {
            description = null;
        }
        JSONArray jItems = object.getJSONArray("items");
        items = new Item[jItems.length()];

        for (int i = 0, count = items.length; i < count; ++i)
        {
            JSONObject jItem = jItems.getJSONObject(i);
            String item_class = jItem.getString("item_class");

            // Only "page" and "calendar" are handled; an entry with any other item_class leaves
            // its slot in items null.
            if (item_class.equals("page"))
            {
                items[i] = new PageItem(jItem.getJSONObject("item"));
            }
            else if (item_class.equals("calendar"))
            {
                items[i] = new CalendarItem(jItem.getJSONObject("item"));
            }
        }
    }
}
