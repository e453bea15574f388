/*
 * Stand-in for the Facebook SDK's session states.
 */
package com.facebook;

public enum SessionState
{
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    /**
     * The SDK's OPENED_TOKEN_UPDATED, which it also counts as opened, has no counterpart here.
     */
    public boolean isOpened()
    {
        return this == OPENED;
    }

    public boolean isClosed()
    {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
