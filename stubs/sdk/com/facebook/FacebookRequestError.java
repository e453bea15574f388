/*
 * Stand-in for the Facebook SDK's error of a Graph request.
 */
package com.facebook;

public final class FacebookRequestError
{
    private final String m_errorMessage;

    public FacebookRequestError(String errorMessage)
    {
        m_errorMessage = errorMessage;
    }

    @Override
    public String toString()
    {
        return "{FacebookRequestError: " + m_errorMessage + "}";
    }
}
