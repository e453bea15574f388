/*
 * Stand-in for the AdColony video ad SDK, an ad service: it plays no video. It records and logs
 * what it is asked; configure() makes its non-empty zones ready.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdColony
{
    /** What the SDK was asked, in order: "setCustomID user", "configure app zones", "pause", "resume". */
    public static final List<String> ms_calls = new CopyOnWriteArrayList<String>();

    static final List<String> ms_zoneIds = new CopyOnWriteArrayList<String>();
    static final List<AdColonyV4VCListener> ms_listeners = new CopyOnWriteArrayList<AdColonyV4VCListener>();

    private AdColony()
    {
    }

    public static void setCustomID(String customId)
    {
        record("setCustomID " + customId);
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
    {
        List<String> zones = new ArrayList<String>();
        for (String zoneId : zoneIds)
        {
            if (zoneId != null && zoneId.length() > 0)
            {
                zones.add(zoneId);
            }
        }
        ms_zoneIds.clear();
        ms_zoneIds.addAll(zones);
        record("configure " + appId + " " + zones);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
        if (!ms_listeners.contains(listener))
        {
            ms_listeners.add(listener);
        }
    }

    public static void pause()
    {
        record("pause");
    }

    public static void resume(Activity activity)
    {
        record("resume");
    }

    static void record(String call)
    {
        Log.i("AdColony", call);
        ms_calls.add(call);
    }
}
