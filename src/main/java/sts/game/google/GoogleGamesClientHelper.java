/*
 * Wraps one GamesClient for an activity: setup builds it, beginUserInitiatedSignIn and onStart
 * connect it, and the client's callbacks come back here to resolve errors or to tell the Listener.
 * The m_signingIn flag is shared state: connect and requestErrorResolution set it, and
 * onConnected, signInFailed and signOut clear it. setup must run before any sign-in, because the
 * callbacks call the listener it stores. onActivityResult must be forwarded from the activity so
 * that a resolution can finish.
 */
package sts.game.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;

import java.util.Vector;

import sts.game.GameActivity;

/**
 * Signs the player in to Google Play games through a GamesClient and reports the outcome to its
 * Listener. It may be called from background threads: everything that touches the client or the
 * UI runs on the UI thread. A failure with a resolution, or a resolution asked for with
 * requestErrorResolution, starts that screen for result with
 * GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION.
 */
public class GoogleGamesClientHelper implements GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener
{
    public interface Listener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** The clients argument of setup: the games client. */
    public static final int CLIENT_GAMES = 1;

    /**
     * Always the first scope; the caller's scopes are appended after it without removing
     * duplicates.
     */
    private static final String ms_gamesScope = "https://www.googleapis.com/auth/games";

    private final Activity m_activity;
    private Listener m_listener;
    private GamesClient m_gamesClient;
    /**
     * True from the start of a connect or resolution until success or failure is reported.
     */
    private boolean m_signingIn = false;

    public GoogleGamesClientHelper(Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Builds the games client for the account with the games scope and the additional ones.
     */
    public void setup(Listener listener, int clients, Vector<String> additionalScopes, String accountName)
    {
        m_listener = listener;
        // Without the CLIENT_GAMES bit no client is built, so connect and onStart do nothing and
        // isSignedIn stays false.
        if ((clients & CLIENT_GAMES) != 0)
        {
            Vector<String> scopes = new Vector<String>();
            scopes.add(ms_gamesScope);
            if (additionalScopes != null)
            {
                scopes.addAll(additionalScopes);
            }
            m_gamesClient = new GamesClient.Builder(m_activity, this, this)
                .setScopes(scopes.toArray(new String[scopes.size()]))
                .setAccountName(accountName)
                .create();
        }
    }

    public void beginUserInitiatedSignIn()
    {
        m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                connect();
            }
        });
    }

    public void onStart()
    {
        // A sign-in still in progress, such as an open resolution screen, is left alone here, so
        // coming back to the activity does not start a second connect; onActivityResult continues
        // it.
        if (m_gamesClient != null && !m_gamesClient.isConnected() && !m_signingIn)
        {
            connect();
        }
    }

    public void onStop()
    {
        // Disconnecting leaves m_signingIn as it is.
        if (m_gamesClient != null)
        {
            m_gamesClient.disconnect();
        }
    }

    public void signOut()
    {
        m_signingIn = false;
        // Only a connected client is signed out; otherwise only the flag is cleared.
        if (m_gamesClient != null && m_gamesClient.isConnected())
        {
            m_gamesClient.signOut();
            m_gamesClient.disconnect();
        }
    }

    public boolean isSigningIn()
    {
        return m_signingIn;
    }

    public boolean isSignedIn()
    {
        return m_gamesClient != null && m_gamesClient.isConnected();
    }

    public GamesClient getGamesClient()
    {
        return m_gamesClient;
    }

    /**
     * A resolution that ends with RESULT_OK signs in again; any other result ends the sign-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                connect();
            }
            else
            {
                signInFailed();
            }
        }
    }

    public void showErrorDialog(final int errorCode)
    {
        m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The dialog has one button that only dismisses it, and the error code is shown as
                // a number.
                new AlertDialog.Builder(m_activity)
                    .setTitle("Google Play games")
                    .setMessage("Unable to sign in (error " + errorCode + ").")
                    .setNeutralButton("OK", null)
                    .create()
                    .show();
            }
        });
    }

    public void requestErrorResolution(final Intent intent)
    {
        m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_signingIn = true;
                m_activity.startActivityForResult(intent, GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION);
            }
        });
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        m_signingIn = false;
        // Runs on the caller of connect when the client was already connected, since connect calls
        // this directly with a null hint.
        m_listener.onSignInSucceeded();
    }

    @Override
    public void onDisconnected()
    {
        Log.i(GameActivity.ms_packageName, "GoogleGamesClientHelper: disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // When the resolution screen starts, the listener is not told anything yet;
        // onActivityResult reports the outcome. If the resolution cannot be sent, the failure is
        // logged and reported as a failed sign-in.
        if (result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(m_activity, GameActivity.ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION);
                return;
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.w(GameActivity.ms_packageName, "GoogleGamesClientHelper: resolution failed: " + e.toString());
            }
        }
        signInFailed();
    }

    /**
     * Connects the client, or reports success at once when it is connected already.
     */
    private void connect()
    {
        // Before setup, or without the games client, a sign-in request is ignored and the listener
        // hears nothing.
        if (m_gamesClient == null)
        {
            return;
        }
        // Set before connecting so that onStart skips while the attempt is pending.
        m_signingIn = true;
        if (m_gamesClient.isConnected())
        {
            onConnected(null);
        }
        else
        {
            m_gamesClient.connect();
        }
    }

    private void signInFailed()
    {
        m_signingIn = false;
        m_listener.onSignInFailed();
    }
}
