/*
 * Stand-in for the Facebook SDK's Session, a sign-in service. A session's token is cached per
 * app id in the app's SharedPreferences: a built session is CREATED_TOKEN_LOADED when one is
 * cached, and openForRead(null) reopens it with no UI. openForRead(request) starts the login
 * screen for result; a RESULT_OK answer through onActivityResult opens the session with a new
 * token, any other closes it as a failed login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

public class Session
{
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";

    private static final String ms_tokenCache = "com.facebook.TokenCache";
    private static Session ms_activeSession;

    private final Context m_context;
    private final String m_applicationId;
    private SessionState m_state;
    private String m_accessToken;
    private OpenRequest m_openRequest;

    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder
    {
        private final Context m_context;
        private String m_applicationId;

        public Builder(Context context)
        {
            m_context = context;
        }

        public Builder setApplicationId(String applicationId)
        {
            m_applicationId = applicationId;
            return this;
        }

        public Session build()
        {
            return new Session(m_context, m_applicationId);
        }
    }

    public static class OpenRequest
    {
        private final Activity m_activity;
        private StatusCallback m_callback;
        private int m_requestCode;

        public OpenRequest(Activity activity)
        {
            m_activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback)
        {
            m_callback = callback;
            return this;
        }

        /**
         * The permissions are dropped in this stub, unlike the Facebook SDK, which asks the user
         * for them at login.
         */
        public OpenRequest setPermissions(List<String> permissions)
        {
            return this;
        }

        public OpenRequest setRequestCode(int requestCode)
        {
            m_requestCode = requestCode;
            return this;
        }
    }

    private Session(Context context, String applicationId)
    {
        m_context = context.getApplicationContext();
        m_applicationId = applicationId;
        m_accessToken = tokenCache().getString(applicationId, null);
        m_state = m_accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession()
    {
        return ms_activeSession;
    }

    public static void setActiveSession(Session session)
    {
        ms_activeSession = session;
    }

    public SessionState getState()
    {
        return m_state;
    }

    public boolean isOpened()
    {
        return m_state.isOpened();
    }

    public String getAccessToken()
    {
        return m_accessToken;
    }

    public void openForRead(OpenRequest request)
    {
        if (request == null)
        {
            if (m_state == SessionState.CREATED_TOKEN_LOADED)
            {
                m_state = SessionState.OPENED;
            }
            return;
        }
        m_openRequest = request;
        m_state = SessionState.OPENING;
        Intent login = new Intent(LOGIN_ACTION).putExtra("app_id", m_applicationId);
        request.m_activity.startActivityForResult(login, request.m_requestCode);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        OpenRequest request = m_openRequest;
        if (request == null || requestCode != request.m_requestCode)
        {
            return false;
        }
        m_openRequest = null;
        Exception exception = null;
        if (resultCode == Activity.RESULT_OK)
        {
            // The token is a random local string, unlike the Facebook SDK, whose token comes from
            // the login answer.
            m_accessToken = UUID.randomUUID().toString().replace("-", "");
            tokenCache().edit().putString(m_applicationId, m_accessToken).commit();
            m_state = SessionState.OPENED;
        }
        else
        {
            m_state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new FacebookException("login cancelled");
        }
        if (request.m_callback != null)
        {
            request.m_callback.call(this, m_state, exception);
        }
        return true;
    }

    public void closeAndClearTokenInformation()
    {
        tokenCache().edit().remove(m_applicationId).commit();
        m_accessToken = null;
        m_state = SessionState.CLOSED;
    }

    private SharedPreferences tokenCache()
    {
        return m_context.getSharedPreferences(ms_tokenCache, Context.MODE_PRIVATE);
    }
}
