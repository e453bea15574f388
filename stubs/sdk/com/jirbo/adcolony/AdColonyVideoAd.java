/*
 * Stand-in for AdColony's video ad: a configured zone has a video ready, and showing it plays at
 * once and reports the reward to the listeners on the main thread.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd
{
    public boolean isReady()
    {
        return !AdColony.ms_zoneIds.isEmpty();
    }

    public boolean showV4VC(final AdColonyV4VCListener listener, boolean showPopups)
    {
        if (!isReady())
        {
            return false;
        }
        final String zoneId = AdColony.ms_zoneIds.get(0);
        AdColony.record("show " + zoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                {
                    listener.onV4VCResult(true, zoneId, 1);
                }
                for (AdColonyV4VCListener added : AdColony.ms_listeners)
                {
                    added.onV4VCResult(true, zoneId, 1);
                }
            }
        });
        return true;
    }
}
