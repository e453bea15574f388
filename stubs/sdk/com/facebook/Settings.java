/*
 * Stand-in for the Facebook SDK's Settings: the install ping is recorded, not sent.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Settings
{
    /** The app ids whose install was published, in order. */
    public static final List<String> ms_publishedInstalls = new CopyOnWriteArrayList<String>();

    private Settings()
    {
    }

    public static void publishInstallAsync(Context context, String applicationId)
    {
        Log.i("facebook", "publish install for app " + applicationId);
        ms_publishedInstalls.add(applicationId);
    }
}
