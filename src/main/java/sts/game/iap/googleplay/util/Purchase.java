/*
 * Parses a purchase JSON string once and keeps the raw text and the signature unchanged next to
 * the fields read from it.
 */
package sts.game.iap.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase
{
    private final String m_originalJson;
    private final String m_signature;
    private final String m_sku;
    private final String m_developerPayload;
    private final String m_token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The raw string is kept as received, since the signature covers that exact text.
        m_originalJson = jsonPurchaseInfo;
        m_signature = signature;
        // productId and purchaseToken are required and throw JSONException when absent; a missing
        // developerPayload becomes the empty string.
        m_sku = json.getString("productId");
        m_developerPayload = json.optString("developerPayload");
        m_token = json.getString("purchaseToken");
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getDeveloperPayload()
    {
        return m_developerPayload;
    }

    public String getOriginalJson()
    {
        return m_originalJson;
    }

    public String getSignature()
    {
        return m_signature;
    }

    public String getToken()
    {
        return m_token;
    }
}
