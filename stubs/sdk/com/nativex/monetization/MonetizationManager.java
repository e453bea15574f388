/*
 * Stand-in for NativeX's monetization SDK, an ad service: it shows no offers. It records and logs
 * what it is asked; the offer calls record nothing without a session.
 */
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MonetizationManager
{
    /** What the SDK was asked, in order: "createSession inputs", "showOfferWall inputs", ... */
    public static final List<String> ms_calls = new CopyOnWriteArrayList<String>();

    private static ApplicationInputs ms_inputs;
    private static ApplicationInputs ms_session;

    private MonetizationManager()
    {
    }

    public static void initialize(Context context, ApplicationInputs inputs)
    {
        ms_inputs = inputs;
    }

    public static void enableLogging(boolean enable)
    {
    }

    public static void createSession()
    {
        if (ms_inputs != null)
        {
            ms_session = ms_inputs;
            record("createSession " + ms_session);
        }
    }

    public static void showOfferWall()
    {
        if (ms_session != null)
        {
            record("showOfferWall " + ms_session);
        }
    }

    public static void showFeaturedOfferDialog(Activity activity)
    {
        if (ms_session != null)
        {
            record("showFeaturedOfferDialog " + ms_session);
        }
    }

    private static void record(String call)
    {
        Log.i("NativeX", call);
        ms_calls.add(call);
    }
}
