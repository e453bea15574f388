/*
 * Stand-in for Facebook's Graph: an in-memory map from path to JSON object, filled by the run or
 * the test ("me", "me/apprequests", "me/friends"). Requests read it, and delete from it.
 */
package com.facebook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Graph
{
    public static final Map<String, JSONObject> ms_objects = new ConcurrentHashMap<String, JSONObject>();

    private Graph()
    {
    }

    /**
     * Removes the object at the path, or the entries with that id from every list ("data").
     * @return true if anything was removed.
     */
    static synchronized boolean delete(String id)
    {
        boolean removed = ms_objects.remove(id) != null;
        for (JSONObject object : ms_objects.values())
        {
            JSONArray data = object.optJSONArray("data");
            for (int i = data == null ? -1 : data.length() - 1; i >= 0; i--)
            {
                JSONObject entry = data.optJSONObject(i);
                if (entry != null && id.equals(entry.optString("id")))
                {
                    data.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /** Appends an entry to the list at the path, making the list when there is none. */
    public static synchronized void append(String path, JSONObject entry)
    {
        JSONObject list = ms_objects.get(path);
        if (list == null)
        {
            list = new JSONObject();
            ms_objects.put(path, list);
        }
        JSONArray data = list.optJSONArray("data");
        if (data == null)
        {
            data = new JSONArray();
            try
            {
                list.put("data", data);
            }
            catch (org.json.JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
        data.put(entry);
    }
}
