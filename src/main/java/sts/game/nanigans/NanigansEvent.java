package sts.game.nanigans;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Defines a nanigans event.
 */
class NanigansEvent
{
    /**
     * Creates a new NanigansEvent instance.
     * @param eventType the event type.
     * @param eventName the event name.
     * @param userId the user id associated with the event.
     * @param nanigansId the unique Nanigans identifier for this device.
     * @param facebookAppId the Facebook app id.
     */
    public NanigansEvent(String eventType, String eventName, String userId, String nanigansId,
        String facebookAppId)
    {
        // These base parameters are always added, unlike those passed to addParameter, which drops
        // empty ones.
        m_eventParameters.add(new NanigansEventParameter("type", eventType));
        m_eventParameters.add(new NanigansEventParameter("name", eventName));
        m_eventParameters.add(new NanigansEventParameter("user_id", userId));
        m_eventParameters.add(new NanigansEventParameter("nan_hash", nanigansId));
        m_eventParameters.add(new NanigansEventParameter("fb_app_id", facebookAppId));
    }

    /**
     * Adds a parameter to the event.
     * @param eventParameter the event parameter to add.
     */
    public void addParameter(NanigansEventParameter eventParameter)
    {
        if (eventParameter != null)
        {
            String name = eventParameter.getName();
            if (name != null)
            {
                // The caller's value for "unique" is ignored and a fresh random one is generated.
                // For example, a 36-character UUID minus its 4 dashes gives 32 hex characters.
                if (name.equals("unique"))
                {
                    // To prevent duplicates, only add the unique random value once to an
                    // event for tracking purposes.
                    if (!m_hasUniqueIdentifier)
                    {
                        // Create a unique identifier without dashes.
                        m_eventParameters.add(new NanigansEventParameter(
                            "unique", UUID.randomUUID().toString().replaceAll("-", "")));

                        m_hasUniqueIdentifier = true;
                    }
                }
                else if (!eventParameter.isEmpty())
                {
                    m_eventParameters.add(eventParameter);
                }
            }
        }
    }

    /**
     * Creates the url for tracking the event.
     * @return the url for tracking the event.
     */
    public URL createEventTrackingUrl()
    {
        // The builder is created lazily. If every parameter text is empty, the result is null
        // rather than the bare base url.
        StringBuilder trackingUrlBuilder = null;

        for (NanigansEventParameter eventParameter : m_eventParameters)
        {
            String eventParameterText = eventParameter.toString();
            if (eventParameterText.length() > 0)
            {
                if (trackingUrlBuilder == null)
                {
                    trackingUrlBuilder = new StringBuilder(ms_eventUrlBase);
                }
                else
                {
                    // Separators go only between parameters, giving base + "p1&p2".
                    trackingUrlBuilder.append("&");
                }

                // Add the parameter to the builder.
                trackingUrlBuilder.append(eventParameterText);
            }
        }

        // Try to create the url.
        URL trackingUrl = null;
        try
        {
            if (trackingUrlBuilder != null)
            {
                // Callers must handle null: no parameter text, or a url that fails to parse.
                trackingUrl = new URL(trackingUrlBuilder.toString());
            }
        }
        catch (MalformedURLException e)
        {
            // No action - the url stays null.
        }

        return trackingUrl;
    }

    /** The event parameters. */
    private final List<NanigansEventParameter> m_eventParameters = new ArrayList<NanigansEventParameter>();

    /** Tracks whether we've added a unique identifier to the event. */
    private boolean m_hasUniqueIdentifier = false;

    /** The Nanigans mobile event url base. */
    static final private String ms_eventUrlBase = "https://api.nanigans.com/mobile.php?";
}
