package sts.game.nanigans;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import sts.game.GameActivity;

/**
 * Provides access to Nanigans event tracking functions.
 */
public class NanigansEventTracker
{
    /**
     * @param gameActivity the game activity tracking events.
     * @param userId the user id associated with this device.
     * @param facebookAppId the Facebook app id for the app tracking events.
     */
    public NanigansEventTracker(GameActivity gameActivity, String userId, String facebookAppId)
    {
        Log.w(GameActivity.ms_packageName, "Initializing Nanigans event tracker.");

        m_gameActivity = gameActivity;
        m_userId = userId;

        // See if we already know about this client device.
        SharedPreferences trackingPrefs =
            m_gameActivity.getSharedPreferences(ms_nanigansIdPrefsKey, Context.MODE_PRIVATE);

        // The id is generated once and then read back from private preferences, so it stays the
        // same across launches until app data is cleared.
        String nanigansId = trackingPrefs.getString(ms_nanigansIdPrefsName, null);
        if (nanigansId == null)
        {
            // Create a new nanigans id for event tracking purposes.
            nanigansId = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferences.Editor prefsEditor = trackingPrefs.edit();
            prefsEditor.putString(ms_nanigansIdPrefsName, nanigansId);
            // commit writes synchronously, so the id is stored before any event built from it is
            // sent.
            prefsEditor.commit();
        }
        m_nanigansId = nanigansId;
        m_facebookAppId = facebookAppId;

        // Start out disabling tracking - this prevents logging until we know whether we have
        // access to a valid facebook attribution id.
        m_trackingEnabled = false;
    }

    /**
     * Sends the 'install' event to the Nanigans servers.
     */
    public void trackInstall()
    {
        Log.w(GameActivity.ms_packageName, "Sending Nanigans install tracking event.");

        NanigansEvent installEvent = createEvent(ms_installEventType, ms_installEventName);

        // Without an attribution id, no install event is sent and the tracking flag is left
        // unchanged.
        NanigansEventParameter attrIdEventParameter = createAttributionParameter();
        if (attrIdEventParameter != null)
        {
            installEvent.addParameter(attrIdEventParameter);
            // The flag must be set before trackEvent, which sends nothing while tracking is
            // disabled.
            m_trackingEnabled = true;
            trackEvent(installEvent);
        }
    }

    /**
     * Sends the 'visit' event to the Nanigans servers.
     */
    public void trackVisit()
    {
        Log.w(GameActivity.ms_packageName, "Sending Nanigans visit tracking event.");

        NanigansEvent visitEvent = createEvent(ms_visitEventType, ms_visitEventName);

        NanigansEventParameter attrIdEventParameter = createAttributionParameter();
        if (attrIdEventParameter != null)
        {
            visitEvent.addParameter(attrIdEventParameter);
            // Once any attribution lookup succeeds, tracking stays enabled for later events,
            // including ones without an attribution id.
            m_trackingEnabled = true;
            trackEvent(visitEvent);
        }
    }

    /**
     * @return true if tracking is enabled.
     */
    public boolean getTrackingEnabled()
    {
        // False until trackInstall or trackVisit has found an attribution id.
        return m_trackingEnabled;
    }

    // Creates a new event for the requesting user.
    public NanigansEvent createEvent(String eventType, String eventName)
    {
        // Every event carries the user id, the stored device id and the app id as base parameters.
        return new NanigansEvent(eventType, eventName, m_userId, m_nanigansId, m_facebookAppId);
    }

    /**
     * Tracks the provided event.
     * @param event the event to track.
     */
    public void trackEvent(NanigansEvent event)
    {
        // Launch tracking task if appropriate.
        if (event != null && m_trackingEnabled)
        {
            // A null url means the event had nothing to send.
            URL eventTrackingUrl = event.createEventTrackingUrl();
            if (eventTrackingUrl != null)
            {
                SendEventTask eventTask = new SendEventTask(eventTrackingUrl);
                // An AsyncTask instance can execute only once, so each event gets a new task.
                eventTask.execute();
            }
        }
    }

    /**
     * Tries to create the facebook attribution id event parameter.
     * @return the facebook attribution id event parameter or null if it couldn't be created.
     */
    private NanigansEventParameter createAttributionParameter()
    {
        NanigansEventParameter attributionParameter = null;

        try
        {
            Cursor contentCursor =
                m_gameActivity.getContentResolver().query(ms_attributionContentUrl, ms_attributionProjection, null,
                    null, null);

            // A null cursor means the provider could not be queried. Only the first row is read.
            if (contentCursor != null && contentCursor.moveToFirst())
            {
                String attributionId = contentCursor.getString(contentCursor.getColumnIndex(ms_attributionColumnName));
                if (attributionId != null)
                {
                    // A value made only of whitespace is treated as no attribution id.
                    attributionId = attributionId.trim();
                }

                if (attributionId == null || attributionId.length() == 0)
                {
                    Log.w(GameActivity.ms_packageName, "No facebook attribution id was found.");
                }
                else
                {
                    // We found a valid attribution id - return its parameter.
                    attributionParameter = new NanigansEventParameter(ms_attributionIdEventPropertyName, attributionId);
                }
            }
            else
            {
                Log.w(GameActivity.ms_packageName, "Unable to retrieve facebook attribution id.");
            }
            if (contentCursor != null)
            {
                contentCursor.close();
            }
        }
        catch(Exception e)
        {
            // No handling is necessary here - the parameter just stays null.
            Log.w(GameActivity.ms_packageName, "Error while retrieving attribution id:  " + e.toString());
        }

        // Null means no attribution id. Callers skip sending the event in that case.
        return attributionParameter;
    }

    /**
     * @return the Nanigans id used to track this device.
     */
    private String getNanigansId()
    {
        return m_nanigansId;
    }

    // Background task for sending the event to Nanigans using HTTP get.
    private class SendEventTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Constructor.
         * @param url the url to request when sending the event.
         */
        public SendEventTask(URL url)
        {
            m_url = url;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Make an HTTP GET of the tracking url. The response is only logged.
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            try
            {
                Log.w(GameActivity.ms_packageName, String.format("Sending nanigans tracking event: %s", m_url.toString()));

                // openStream performs the HTTP GET. It runs here on a background thread because
                // Android disallows network access on the main thread.
                inputStream = m_url.openStream();
                byteArrayOutputStream = new ByteArrayOutputStream();

                int buffSize = 1024;
                byte[] buff = new byte[buffSize];
                int bytesRead;
                // Reads in 1024-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = inputStream.read(buff)) != -1)
                {
                    byteArrayOutputStream.write(buff, 0, bytesRead);
                }

                // The response body is decoded as UTF-8 and only logged. Failures never reach the
                // caller.
                Log.i(GameActivity.ms_packageName, String.format("Nanigans event response:  %s", byteArrayOutputStream.toString("UTF-8")));
            }
            catch (Exception e)
            {
                Log.w(GameActivity.ms_packageName, String.format("Exception while sending nanigans event:  %s", e.toString()));
            }
            finally
            {
                // Release our streams.
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }

                    if (byteArrayOutputStream != null)
                    {
                        byteArrayOutputStream.close();
                    }
                }
                catch (Exception e)
                {
                    // No handling necessary.
                    Log.w(GameActivity.ms_packageName, String.format("Unable to close nanigans event tracker " +
                        "input and output streams:  %s", e.toString()));
                }
            }

            // Background tasks return a result, but we're not using it here.  Returning null is
            // appropriate, considering the method signature.
            return null;
        }

        // The url to request when sending the track event.
        private final URL m_url;
    }

    /** The game activity tracking events. */
    private final GameActivity m_gameActivity;

    /** The game user id. */
    private final String m_userId;

    /** The Nanigans device-specific device id. */
    private final String m_nanigansId;

    /** Facebook app id. */
    private final String m_facebookAppId;

    /** Tracking enabled flag.  We'll start out with tracking disabled, and then enable it
     * once we've detected that it can be enabled. */
    private boolean m_trackingEnabled;

    /** nanigans id tracking preferences key. */
    private static final String ms_nanigansIdPrefsKey = "nanTrackingPrefs";

    /** nanigans id tracking preferences property name. */
    private static final String ms_nanigansIdPrefsName = "nanigansId";

    /** nanigans attribution id column name in content url provider. */
    static final private String ms_attributionColumnName = "aid";

    /** nanigans attribution id context provider url. */
    static final private Uri ms_attributionContentUrl =
        Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /** nanigans attribution id context provider projection. */
    static final private String[] ms_attributionProjection = new String[]{ms_attributionColumnName};

    /** nanigans attribution id event property name. */
    static final private String ms_attributionIdEventPropertyName = "fb_attr_id";

    /** nanigans install event type. */
    static final private String ms_installEventType = "install";

    /** nanigans install event name. */
    static final private String ms_installEventName = "main";

    /** nanigans visit event type. */
    static final private String ms_visitEventType = "visit";

    /** nanigans visit event name. */
    static final private String ms_visitEventName = "dau";
}
