/*
 * Signs in to Google Play games through a GoogleGamesClientHelper, fetches an OAuth token off the
 * UI thread, and passes the account name, token and player display name to native code through
 * GameActivity.Jni. The constructor calls resetGameHelper, which builds a new helper with this
 * object as its listener and starts sign-in on a background task. The helper then reports back
 * through onSignInSucceeded or onSignInFailed. onSignInSucceeded fetches the token and then calls
 * login, which either passes the credentials on or, when there is no token and no sign-in in
 * progress, resets the helper again. disconnect clears the activity, so later callbacks and login
 * return without acting, and the lifecycle and activity-result calls are forwarded to the current
 * helper.
 */
package sts.game.google;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;

import java.io.IOException;
import java.util.Vector;

import sts.game.GameActivity;

public class GoogleGamesClient implements GoogleGamesClientHelper.Listener
{
    // Private data.
    private String m_accountName;
    /**
     * Null until the token task succeeds, and cleared by disconnect or by invalidating this same
     * token; login picks its branch from it.
     */
    private String m_authToken;
    /**
     * Null after disconnect, which makes both sign-in callbacks and login return early.
     */
    private GameActivity m_gameActivity;
    /**
     * Replaced on every resetGameHelper; the sign-in task compares against it to detect a newer
     * helper.
     */
    private GoogleGamesClientHelper m_gameHelper;
    private final String m_packageName;
    
    // Public methods.
    public GoogleGamesClient(GameActivity gameActivity, String packageName, String accountName)
    {
        m_gameActivity = gameActivity;
        m_packageName = packageName;
        m_accountName = accountName;
        m_authToken = null;
        // Sign-in starts here, during construction, so the activity passed in must already be
        // usable by the helper.
        resetGameHelper(m_accountName);
    }

    @Override
    public void onSignInFailed()
    {
        Log.w(m_packageName, "Unable to sign in to google play.");

        // After disconnect there is no activity, and nothing is reported.
        if (m_gameActivity == null)
        {
            return;
        }

        // The native failure callback runs on the UI thread, not on the thread the helper calls
        // back on.
        m_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                GameActivity.Jni.onGoogleAuthSignInFailed();
            }
        });
    }

    @Override
    public void onSignInSucceeded()
    {
        Log.w(m_packageName, "Google games client connected.");

        // After disconnect there is no activity, and nothing is reported. The task keeps the
        // activity that it started with.
        final GameActivity gameActivity = m_gameActivity;
        if (gameActivity == null)
        {
            return;
        }
        
        // Get the signed in account
        m_accountName = getClient().getCurrentAccountName();

        // To retrieve the access token we need to make a HTTP request off of the UI thread
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>()
        {
            @Override
            protected Void doInBackground(Object... params)
            {
                try
                {
                    Log.w(m_packageName, "Retrieving google auth token.");
                    // getToken blocks on a network request, which is why it runs in
                    // doInBackground; the scope string asks for games and email access together.
                    m_authToken = GoogleAuthUtil.getToken(gameActivity,
                        m_accountName,
                        "oauth2:https://www.googleapis.com/auth/games https://www.googleapis.com/auth/userinfo.email");
                }
                catch(GooglePlayServicesAvailabilityException servicesException)
                {
                    m_gameHelper.showErrorDialog(servicesException.getConnectionStatusCode());
                    return null;
                }
                catch(UserRecoverableAuthException authException)
                {   
                    // The helper starts the recovery screen, and its result comes back through
                    // onActivityResult, which is forwarded to the helper.
                    m_gameHelper.requestErrorResolution(authException.getIntent());
                    return null;
                }
                catch(IOException e)
                {
                    m_gameHelper.showErrorDialog(ConnectionResult.INTERNAL_ERROR);
                    return null;
                }
                catch(GoogleAuthException e)
                {
                    // doInBackground runs on a worker thread, so the dialog is built on the UI
                    // thread instead.
                    gameActivity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder(gameActivity)
                                .setTitle("Sign-in error")
                                .setMessage("There was a sign-in issue that could not be resolved.")
                                .setNeutralButton("OK",null)
                                .create()
                                .show();
                        }
                    });
                    return null;
                }
                
                // Reached only when getToken returned, so m_authToken holds the new token; login
                // runs here on the background thread.
                login();
                return null;
            }
        };
        task.execute((Object)null);
    }

    public void login()
    {
        // After disconnect there is no activity, and the token task's login does nothing.
        final GameActivity gameActivity = m_gameActivity;
        if (gameActivity == null)
        {
            return;
        }

        if (m_authToken != null)
        {
            Log.w(m_packageName, "Google games auth token received.");
            // The credential call is queued on the render view, so native code receives it on the
            // render thread.
            gameActivity.getRenderView().queueEvent(new Runnable()
            {
                public void run()
                {                                            
                    Log.w(m_packageName, "Passing google games auth token to JNI.");
                    // The current player is read when the queued event runs, not when login is
                    // called.
                    GameActivity.Jni.onGoogleAuthSetPlayerCredentials(m_accountName, m_authToken, getClient().getCurrentPlayer().getDisplayName());
                    Log.w(m_packageName, "Finished with google games auth token.");
                }
            });
        }
        else if (!m_gameHelper.isSigningIn())
        {
            // With no token and no sign-in under way, the whole flow restarts for the same
            // account; this happens, for example, after invalidateAuthToken has cleared the cached
            // token.
            resetGameHelper(m_accountName);
        }
    }
    
    public void onStart()
    {
        Log.w(m_packageName, "Starting google games client.");
        m_gameHelper.onStart();
    }

    public void onStop()
    {
        Log.w(m_packageName, "Stopping google games client.");
        m_gameHelper.onStop();
    }

    public boolean isConnected()
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  isConnected");
        return getClient().isConnected();
    }

    public void showLeaderboards()
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  showLeaderboards");
        GamesClient client = getClient();
        if (client.isConnected())
        {
            Intent intent = client.getAllLeaderboardsIntent();
            if (intent != null)
            {
                // The leaderboard and achievement screens share this code, whose results
                // GameActivity drops.
                m_gameActivity.startActivityForResult(intent, GameActivity.ACTIVITY_CODE_IGNORE);
            }
        }
    }

    public void setLeaderboardScore(String id, int score)
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  setLeaderboardScore");
        GamesClient gc = getClient();
        if (gc.isConnected())
        {
            // Scores and unlocks are dropped without any report when the client is not connected.
            gc.submitScore(id, score);
        }
    }
    
    public void showAchievements()
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  showAchievements");
        GamesClient client = getClient();
        if (client.isConnected())
        {
            Intent intent = client.getAchievementsIntent();
            if (intent != null)
            {
                m_gameActivity.startActivityForResult(intent, GameActivity.ACTIVITY_CODE_IGNORE);
            }
        }
    }

    public void grantAchievement(String achievementId)
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  grantAchievements");
        GamesClient client = getClient();
        if (client.isConnected())
        {
            client.unlockAchievement(achievementId);
        }
    }

    public void invalidateAuthToken(String invalidAuthToken)
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  invalidateAuthToken");
        // A null or empty token does nothing.
        if (invalidAuthToken != null && !invalidAuthToken.isEmpty())
        {
            GoogleAuthUtil.invalidateToken(m_gameActivity, invalidAuthToken);
            // The cached token is cleared only when it is the one invalidated, so a different
            // cached token stays in use.
            if (m_authToken != null && m_authToken.equals(invalidAuthToken))
            {
                m_authToken = null;
            }
        }
    }

    public void disconnect()
    {
        Log.w(m_packageName, "Disconnecting google games client.");
        // The activity is cleared first, so any callback or token task still pending after this
        // returns without acting.
        m_gameActivity = null;
        m_gameHelper.signOut();
        m_authToken = null;
    }

    public boolean isSigningIn()
    {
        return m_gameHelper.isSigningIn();
    }

    public boolean isSignedIn()
    {
        return m_gameHelper.isSignedIn();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        m_gameHelper.onActivityResult(requestCode, responseCode, intent);
    }

    // Private methods.
    private GamesClient getClient()
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClient:  getClient");
        return m_gameHelper.getGamesClient();
    }

    private void resetGameHelper(String accountName)
    {
        final GoogleGamesClientHelper helper;
        
        // Sign out the previous helper, if any.
        if (m_gameHelper != null)
        {
            // The old helper is signed out before it is dropped, and its pending sign-in task then
            // sees a different m_gameHelper.
            m_gameHelper.signOut();
            m_gameHelper = null;
        }
        
        // Initialize a new helper.
        helper = new GoogleGamesClientHelper(m_gameActivity);
        m_gameHelper = helper;
        Log.w(m_packageName, "Initializing google games client helper.");
        Vector<String> additionalScopes = new Vector<String>();
        additionalScopes.add("https://www.googleapis.com/auth/userinfo.email");
        // Registers this object as listener, asks for the games client only, adds the email scope,
        // and passes the account to sign in with.
        m_gameHelper.setup(this, GoogleGamesClientHelper.CLIENT_GAMES, additionalScopes, accountName);
        
        // Attempt to connect the helper.
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>()
        {
            @Override
            protected Void doInBackground(Object... params)
            {
                // Ensure the m_gameHelper reference hasn't changed before attempting the sign in.
                if (helper == m_gameHelper)
                {
                    // If another reset replaced m_gameHelper before this task ran, the outdated
                    // helper skips sign-in.
                    helper.beginUserInitiatedSignIn();
                }
                return null;
            }
        };
        task.execute((Object)null);
    }
}
