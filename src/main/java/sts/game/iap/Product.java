package sts.game.iap;

/**
 * A product that the store sells, with its price as the store formats it.
 */
public class Product
{
    private final String m_productId;
    private final String m_price;

    public Product(String productId, String price)
    {
        m_productId = productId;
        m_price = price;
    }

    public String getProductId()
    {
        return m_productId;
    }

    public String getPrice()
    {
        return m_price;
    }
}
