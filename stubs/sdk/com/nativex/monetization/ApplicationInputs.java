/*
 * Stand-in for NativeX's monetization session settings.
 */
package com.nativex.monetization;

public class ApplicationInputs
{
    private int m_appId;
    private String m_publisherUserId;
    private String m_applicationName;
    private String m_packageName;

    public void setAppId(int appId)
    {
        m_appId = appId;
    }

    public void setPublisherUserId(String publisherUserId)
    {
        m_publisherUserId = publisherUserId;
    }

    public void setApplicationName(String applicationName)
    {
        m_applicationName = applicationName;
    }

    public void setPackageName(String packageName)
    {
        m_packageName = packageName;
    }

    @Override
    public String toString()
    {
        return m_appId + " " + m_publisherUserId + " " + m_applicationName + " " + m_packageName;
    }
}
