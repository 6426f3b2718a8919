// Stand-in for the in-app billing helper's Inventory (Google Play Billing v3 helper classes): the
// product details and owned purchases a query returned.
package com.alrefen.imcreader.purchasing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: product details and owned purchases, each by SKU.
 */
public class Inventory {

    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns the listing of the given product, or null when the query did not return it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns the purchase of the given product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
