/*
 * Reads a product's id and price from the store's details JSON.
 */
package sts.game.iap.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them.
 */
public class SkuDetails
{
    private final String m_sku;
    private final String m_price;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // Both fields are required. A missing one throws JSONException, which the inventory query
        // reports as a bad response.
        m_sku = json.getString("productId");
        m_price = json.getString("price");
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getPrice()
    {
        return m_price;
    }
}
