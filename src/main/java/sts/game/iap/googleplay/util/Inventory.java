package sts.game.iap.googleplay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that a query found.
 */
public class Inventory
{
    private final Map<String, SkuDetails> m_skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

    /**
     * @return the details of the product, or null if the store did not list it.
     */
    public SkuDetails getSkuDetails(String sku)
    {
        return m_skuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(m_purchases.values());
    }

    void addSkuDetails(SkuDetails details)
    {
        m_skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        m_purchases.put(purchase.getSku(), purchase);
    }
}
