/*
 * Stand-in for Google Play services' failure when the services themselves are missing or old.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    private final int m_connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent)
    {
        super(message, intent);
        m_connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode()
    {
        return m_connectionStatusCode;
    }
}
