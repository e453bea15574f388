/*
 * Stand-in for the Facebook SDK's web dialogs. The requests dialog sends the request to each id
 * in its "to" parameter (adding it to that user's apprequests in the Graph) and completes on the
 * main thread with "request" and "to[0]", "to[1]", ...; with no recipient it completes as
 * cancelled.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Graph;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog
{
    private static int ms_requestCount = 0;

    private final Session m_session;
    private final Bundle m_parameters;
    private final OnCompleteListener m_listener;

    public interface OnCompleteListener
    {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder
    {
        private final Session m_session;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        /**
         * The context is ignored in this stub, unlike the Facebook SDK, which uses it to show the
         * dialog.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters)
        {
            m_session = session;
            m_parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener)
        {
            m_listener = listener;
            return this;
        }

        public WebDialog build()
        {
            return new WebDialog(m_session, m_parameters, m_listener);
        }
    }

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener)
    {
        m_session = session;
        m_parameters = parameters;
        m_listener = listener;
    }

    public void show()
    {
        // No dialog is shown in this stub, unlike the Facebook SDK, which shows a web view.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                String to = m_parameters.getString("to");
                Bundle values = null;
                // A cancel gives a plain FacebookException here, unlike the Facebook SDK, which
                // gives FacebookOperationCanceledException. With no "to", the SDK lets the user
                // pick friends, where this stub cancels.
                FacebookException error = new FacebookException("cancelled");
                if (to != null && to.length() > 0 && m_session != null && m_session.isOpened())
                {
                    String requestId = Long.toString(1000 + (++ms_requestCount));
                    values = new Bundle();
                    values.putString("request", requestId);
                    String[] recipients = to.split(",");
                    for (int i = 0; i < recipients.length; i++)
                    {
                        values.putString("to[" + i + "]", recipients[i]);
                        try
                        {
                            JSONObject me = Graph.ms_objects.get("me");
                            Graph.append(recipients[i] + "/apprequests", new JSONObject()
                                .put("id", requestId + "_" + recipients[i])
                                .put("from", new JSONObject().put("id", me == null ? "" : me.optString("id")))
                                .put("data", m_parameters.getString("data")));
                        }
                        catch (JSONException e)
                        {
                            throw new IllegalStateException(e);
                        }
                    }
                    error = null;
                }
                Log.i("facebook", "requests dialog to " + to + (error == null ? " sent" : " cancelled"));
                if (m_listener != null)
                {
                    m_listener.onComplete(values, error);
                }
            }
        });
    }
}
