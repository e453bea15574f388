package sts.game.iap;

import java.util.List;

/**
 * The products handed to the engine by Jni.onInAppPurchaseSkusReceived.
 */
public class ProductList
{
    private final List<Product> m_products;

    public ProductList(List<Product> products)
    {
        m_products = products;
    }

    public List<Product> getProducts()
    {
        return m_products;
    }
}
