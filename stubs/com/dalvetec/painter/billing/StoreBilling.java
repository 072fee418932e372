package com.dalvetec.painter.billing;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the app store's billing service (in-app products bought through the store),
 * which can't be had here. It lists the products with a price, owns nothing, and every purchase
 * flow ends unpaid. Only a test's own call to recordPurchase sets a purchase.
 */
public class StoreBilling {

    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Set<String> owned = new HashSet<String>();

    static {
        prices.put("master_pre", "$9.99");
        prices.put("master_post", "$4.99");
        prices.put("master_trial", "$9.99");
        prices.put("essentials", "$4.99");
        prices.put("pattern_tools", "$2.99");
    }

    /** The price the store asks for the product, or null for a product it does not sell. */
    public static String getPrice(String sku) {
        return prices.get(sku);
    }

    public static Set<String> getPurchases() {
        return new HashSet<String>(owned);
    }

    /** Shows no store page and charges nothing: the purchase is never made. */
    public static boolean launchPurchase(Activity activity, String sku, int requestCode) {
        return false;
    }

    /** For tests only: the store reports the product as bought from now on. */
    public static void recordPurchase(String sku) {
        owned.add(sku);
    }

    /** For tests only: forgets every recorded purchase. */
    public static void reset() {
        owned.clear();
    }
}
