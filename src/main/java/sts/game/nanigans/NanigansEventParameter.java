package sts.game.nanigans;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A name and value pair of a Nanigans event, written into the tracking url as "name=value".
 */
public class NanigansEventParameter
{
    /**
     * @param name the parameter name.
     * @param value the parameter value; null or "" makes the parameter empty.
     */
    public NanigansEventParameter(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    /**
     * @return the parameter name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return true if the parameter has no value.
     */
    public boolean isEmpty()
    {
        return m_value == null || m_value.length() == 0;
    }

    /**
     * @return "name=value" url-encoded as UTF-8, or "" for an empty parameter.
     */
    @Override
    public String toString()
    {
        if (isEmpty() || m_name == null)
        {
            return "";
        }

        try
        {
            return URLEncoder.encode(m_name, "UTF-8") + "=" + URLEncoder.encode(m_value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /** The parameter name. */
    private final String m_name;

    /** The parameter value. */
    private final String m_value;
}
