/*
 * Stand-in for the Facebook SDK's Graph request. It runs against the in-memory Graph and answers
 * on the main thread: GET gives the object at the path, DELETE removes the object or list entry
 * with that id. A closed session or a missing path gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
    public interface Callback
    {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session m_session;
    private final String m_graphPath;
    private final HttpMethod m_httpMethod;
    private final Callback m_callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod)
    {
        this(session, graphPath, parameters, httpMethod, null);
    }

    /**
     * The parameters bundle is ignored in this stub, unlike the Facebook SDK, which sends it with
     * the request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        m_session = session;
        m_graphPath = graphPath;
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback)
    {
        new Request(session, "me", null, HttpMethod.GET, new Callback()
        {
            public void onCompleted(Response response)
            {
                callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
            }
        }).executeAsync();
    }

    /**
     * The Facebook SDK runs the request on a background thread and only calls back on the main
     * thread. This stub runs the lookup itself on the main thread, at the next turn of the main
     * looper.
     */
    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Response response = execute();
                if (m_callback != null)
                {
                    m_callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute()
    {
        if (m_session == null || !m_session.isOpened())
        {
            return new Response(null, new FacebookRequestError("session is not open"));
        }
        if (m_httpMethod == HttpMethod.DELETE)
        {
            if (!Graph.delete(m_graphPath))
            {
                return new Response(null, new FacebookRequestError("unknown object " + m_graphPath));
            }
            try
            {
                return new Response(new JSONObject().put("success", true), null);
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
        JSONObject object = Graph.ms_objects.get(m_graphPath);
        if (object == null)
        {
            return new Response(null, new FacebookRequestError("unknown path " + m_graphPath));
        }
        return new Response(object, null);
    }
}
