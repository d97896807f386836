/*
 * Parses a page's top-level JSON: the shared item fields, an optional page identifier, an optional
 * list of sections built through Section, and an optional subscription identifier. getSectionCount
 * and getSection give the sync code indexed access to those sections.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A top category item
 *
 */
public class TopCategory extends Item
{
    /**
     * Stays null when page_sections is absent. getSectionCount then reports 0, so callers that
     * loop up to that count never reach getSection.
     */
    private Section[] sections;
    public final String subscriptionId;


    public TopCategory(JSONObject object) throws JSONException
    {
        super(object);

        try
        {
            if (object.has("page_identifier"))
            {
                identifier = object.getString("page_identifier");
            }
            if (object.has("page_sections"))
            {
                JSONArray jSections = object.getJSONArray("page_sections");
                sections = new Section[jSections.length()];
                for (int i = 0; i < jSections.length(); ++i)
                {
                    JSONObject jSection = jSections.getJSONObject(i);
                    sections[i] = new Section(jSection);
                }
            }

            // an empty subscription identifier is treated as missing
            if (object.has("app_subscription_identifier"))
            {
                String foundId = object.getString("app_subscription_identifier");
                if (TextUtils.isEmpty(foundId))
                {
                    foundId = null;
                }
                subscriptionId = foundId;
            }
            else
            {
                subscriptionId = null;
            }

        }
        catch (JSONException e)
        {
            Log.e("TopCategory", "Missing field or Another JSON execption");
            Log.d("TopCategory", "Exception Message: " + e.getMessage());
            e.printStackTrace();
            // The original message is only logged above; the rethrown exception carries fixed
            // text.
            throw new JSONException("Unable to instantiate top category");
        }

    }


    public int getSectionCount()
    {
        return sections == null ? 0 : sections.length;
    }


    public Section getSection(int section)
    {
        // There is no bounds or null check here; the index must be below getSectionCount.
        return sections[section];
    }

}
