/*
 * Stand-in for Google Play services' GoogleAuthUtil, a sign-in service: it gives a token for an
 * account and scope, the same one until it is invalidated.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil
{
    private static final Map<String, String> ms_tokens = new HashMap<String, String>();

    private GoogleAuthUtil()
    {
    }

    /**
     * Play services refuses this call on the main thread and gets the token from Google. This stub
     * answers on any thread with a locally made token.
     */
    public static String getToken(Context context, String accountName, String scope)
        throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        if (accountName == null || accountName.length() == 0)
        {
            throw new GoogleAuthException("BadUsername");
        }
        synchronized (ms_tokens)
        {
            String key = accountName + "\n" + scope;
            String token = ms_tokens.get(key);
            if (token == null)
            {
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                ms_tokens.put(key, token);
            }
            return token;
        }
    }

    public static void invalidateToken(Context context, String token)
    {
        synchronized (ms_tokens)
        {
            for (Iterator<String> tokens = ms_tokens.values().iterator(); tokens.hasNext();)
            {
                if (tokens.next().equals(token))
                {
                    tokens.remove();
                }
            }
        }
    }
}
