/*
 * Stand-in for Google Play games' GamesClient, a sign-in service. connect() signs in the account
 * that the client was built with and answers on the main thread; with no account it fails with
 * SIGN_IN_REQUIRED. The player is named after the account. Unlocked achievements and submitted
 * scores are kept per account, and the screens' intents carry them.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Simulates Play games sign-in without a network: connect() answers on the main thread, succeeding
 * for any non-empty account name and otherwise failing with SIGN_IN_REQUIRED and no resolution,
 * unlike Play games, whose failure can carry a sign-in screen. Achievements and best scores are
 * kept only in static maps keyed by account name. They last only for the process and are shared by
 * every client built with that name.
 */
public final class GamesClient
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    private static final Map<String, ArrayList<String>> ms_achievements = new HashMap<String, ArrayList<String>>();
    private static final Map<String, Bundle> ms_scores = new HashMap<String, Bundle>();

    private final GooglePlayServicesClient.ConnectionCallbacks m_callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener m_failedListener;
    private final String m_accountName;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private boolean m_connected;

    public static final class Builder
    {
        private final GooglePlayServicesClient.ConnectionCallbacks m_callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener m_failedListener;
        private String m_accountName;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener)
        {
            m_callbacks = callbacks;
            m_failedListener = failedListener;
        }

        /**
         * Scopes are ignored here, so requesting them has no effect on what connect() does.
         */
        public Builder setScopes(String... scopes)
        {
            return this;
        }

        public Builder setAccountName(String accountName)
        {
            m_accountName = accountName;
            return this;
        }

        public GamesClient create()
        {
            return new GamesClient(m_callbacks, m_failedListener, m_accountName);
        }
    }

    private GamesClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
        GooglePlayServicesClient.OnConnectionFailedListener failedListener, String accountName)
    {
        m_callbacks = callbacks;
        m_failedListener = failedListener;
        m_accountName = accountName;
    }

    public void connect()
    {
        m_mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (m_accountName == null || m_accountName.length() == 0)
                {
                    m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
                }
                else
                {
                    m_connected = true;
                    m_callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect()
    {
        if (m_connected)
        {
            m_connected = false;
            m_callbacks.onDisconnected();
        }
    }

    public void signOut()
    {
        m_connected = false;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public String getCurrentAccountName()
    {
        return m_connected ? m_accountName : null;
    }

    public Player getCurrentPlayer()
    {
        return m_connected ? new Player(m_accountName.split("@")[0]) : null;
    }

    public Intent getAchievementsIntent()
    {
        synchronized (ms_achievements)
        {
            ArrayList<String> unlocked = ms_achievements.get(m_accountName);
            return new Intent(ACTION_VIEW_ACHIEVEMENTS).putStringArrayListExtra("achievements",
                unlocked == null ? new ArrayList<String>() : new ArrayList<String>(unlocked));
        }
    }

    public Intent getAllLeaderboardsIntent()
    {
        synchronized (ms_scores)
        {
            Bundle scores = ms_scores.get(m_accountName);
            return new Intent(ACTION_VIEW_LEADERBOARDS).putExtra("scores", scores == null ? new Bundle() : new Bundle(scores));
        }
    }

    public void submitScore(String leaderboardId, long score)
    {
        synchronized (ms_scores)
        {
            Bundle scores = ms_scores.get(m_accountName);
            if (scores == null)
            {
                scores = new Bundle();
                ms_scores.put(m_accountName, scores);
            }
            if (score > scores.getLong(leaderboardId, Long.MIN_VALUE))
            {
                scores.putLong(leaderboardId, score);
            }
        }
    }

    public void unlockAchievement(String achievementId)
    {
        synchronized (ms_achievements)
        {
            ArrayList<String> unlocked = ms_achievements.get(m_accountName);
            if (unlocked == null)
            {
                unlocked = new ArrayList<String>();
                ms_achievements.put(m_accountName, unlocked);
            }
            if (!unlocked.contains(achievementId))
            {
                unlocked.add(achievementId);
            }
        }
    }
}
