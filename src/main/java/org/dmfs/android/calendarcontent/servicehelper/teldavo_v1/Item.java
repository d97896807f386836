/*
 * Parses the fields that every listed entry shares from a JSON object into package-visible fields.
 * Subclasses add their own keys after super(), and the service helper reads the fields directly
 * when it writes rows. Most fields stay null when their key is absent, while itemId defaults to
 * -1.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.text.Strings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all items delivered by the API.
 *
 */
public abstract class Item
{

    int itemId;
    String title;
    String productTitle;
    String description;
    Icon icon;
    /**
     * Left null here; each subclass fills it from its own key after the shared parsing.
     */
    String identifier;
    String url;
    String category;
    String season;
    String sport;
    String subtitle;
    String country;

    private JSONObject json;
    /**
     * Maps numeric category ids from the JSON to category names. The keys are autoboxed Integers,
     * so a lookup must pass an int or an Integer, not a long.
     */
    private static final Map CATEGORIES = new HashMap(10);


    static
    {
        CATEGORIES.put(1, "holidays");
        CATEGORIES.put(2, "sport");
        CATEGORIES.put(3, "weather");
        CATEGORIES.put(4, "finance");
        CATEGORIES.put(5, "misc");
    }


    /**
     * Reads the fields shared by all item kinds. Only a title, "name" or else "section_title", is
     * required. Any JSON error is rethrown with the original message appended.
     */
    public Item(JSONObject object) throws JSONException
    {
        json = object;

        try
        {
            title = object.optString("name", object.optString("section_title"));
            if (title == null)
            {
                throw new JSONException("No title of any kind prent");
            }
            // optString gives an empty string for a missing key, so the icon object is always
            // created; callers test its url for emptiness rather than for null.
            icon = new Icon(object.optString("icon"), Strings.normalize(object.optString("icon_etag")));

            url = object.optString("url");
            itemId = object.optInt("item_id", -1);

            if (object.has("product_title"))
            {
                productTitle = object.getString("product_title");
            }
            if (object.has("description"))
            {
                description = object.getString("description");
            }

            // A present but null category_id is skipped. An id outside 1 to 5 leaves category
            // null, because the map has no entry for it.
            if (object.has("category_id") && !object.isNull("category_id"))
            {
                category = (String) CATEGORIES.get(object.getInt("category_id"));
            }

            // there may or may not be a season
            if (object.has("season") && !object.isNull("season"))
            {
                season = object.getString("season");
            }

            if (object.has("sport") && !object.isNull("sport"))
            {
                sport = object.getString("sport");
            }

            if (object.has("subtitle") && !object.isNull("subtitle"))
            {
                subtitle = object.getString("subtitle");
            }

            if (object.has("country") && !object.isNull("country"))
            {
                country = object.getString("country");
            }

        }
        catch (JSONException e)
        {
            Log.d("WebCalItem", "JSON Parse Exception");
            e.printStackTrace();
            // Callers such as Section and TopCategory see only this wrapped exception.
            throw new JSONException("WebCalItem exception: " + e.getMessage());
        }
    }


    public Icon getIcon()
    {
        return icon;
    }


    public String getUrl()
    {
        return url;
    }


    public String getTitle()
    {
        return title;
    }
}
