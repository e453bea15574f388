/*
 * Stand-in for NativeX's advertiser SDK, an ad service: it records and logs what it is asked.
 */
package com.nativex.advertiser;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdvertiserManager
{
    /** What the SDK was asked, in order: "initialize", "appWasRun id". */
    public static final List<String> ms_calls = new CopyOnWriteArrayList<String>();

    private AdvertiserManager()
    {
    }

    public static void initialize(Context context, boolean enableLogging)
    {
        Log.i("NativeX", "advertiser initialize");
        ms_calls.add("initialize");
    }

    public static void appWasRun(int appId)
    {
        Log.i("NativeX", "app was run " + appId);
        ms_calls.add("appWasRun " + appId);
    }
}
