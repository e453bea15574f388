/*
 * Stand-in for Google Play games' signed-in player.
 */
package com.google.android.gms.games;

public class Player
{
    private final String m_displayName;

    Player(String displayName)
    {
        m_displayName = displayName;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }
}
