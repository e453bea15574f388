/*
 * Stand-in for the Play Store app's in-app billing service. It answers from what it is given: a
 * catalogue of products and prices, and the purchases that it owns. It owns none unless a caller
 * pays with pay(): its purchase screen (the buy intent) never pays by itself, so it answers unpaid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub
{
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /** Owned purchases are listed this many to a page, with a continuation token for the rest. */
    private static final int ms_pageSize = 2;

    private final Context m_context;
    private final Map<String, String> m_prices = new LinkedHashMap<String, String>();
    /** Purchase JSON by purchase token. */
    private final Map<String, String> m_owned = new LinkedHashMap<String, String>();
    /** Paid orders so far: each order's id is its number. */
    private int m_orders;

    public PlayStore(Context context)
    {
        m_context = context;
    }

    /** Lists a product in the catalogue. */
    public synchronized void addSku(String sku, String price)
    {
        m_prices.put(sku, price);
    }

    /**
     * Pays for a product as the user would on the purchase screen: the store then owns the
     * purchase, and the returned intent is that screen's result data.
     */
    public synchronized Intent pay(String packageName, String sku, String developerPayload)
    {
        String token = UUID.randomUUID().toString();
        String json;
        try
        {
            json = new JSONObject().put("orderId", "order." + m_orders++)
                .put("packageName", packageName).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        m_owned.put(token, json);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
            .putExtra("INAPP_DATA_SIGNATURE", sign(json));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null)
        {
            return response(5);
        }
        for (String sku : skus)
        {
            if (m_prices.containsKey(sku))
            {
                try
                {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", m_prices.get(sku)).put("title", sku).toString());
                }
                catch (JSONException e)
                {
                    return response(6);
                }
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload)
    {
        if (!m_prices.containsKey(sku))
        {
            return response(4);
        }
        for (String json : m_owned.values())
        {
            if (json.contains("\"productId\":" + JSONObject.quote(sku)))
            {
                return response(7);
            }
        }
        Intent screen = new Intent(PURCHASE_ACTION).putExtra("packageName", packageName)
            .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
        String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        ArrayList<String> all = new ArrayList<String>(m_owned.values());
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        for (int i = start; i < all.size() && i < start + ms_pageSize; i++)
        {
            try
            {
                skus.add(new JSONObject(all.get(i)).getString("productId"));
            }
            catch (JSONException e)
            {
                return response(6);
            }
            data.add(all.get(i));
            signatures.add(sign(all.get(i)));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (start + ms_pageSize < all.size())
        {
            bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(start + ms_pageSize));
        }
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return m_owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The store's signature: a digest of the purchase JSON, in base64. */
    private static String sign(String json)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
