/*
 * Stand-in for the Facebook SDK's Graph response: an error, or the JSON object seen as a
 * GraphObject interface.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response
{
    private final JSONObject m_json;
    private final FacebookRequestError m_error;

    Response(JSONObject json, FacebookRequestError error)
    {
        m_json = json;
        m_error = error;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass)
    {
        return m_json == null ? null : GraphObject.Factory.create(m_json, graphObjectClass);
    }
}
