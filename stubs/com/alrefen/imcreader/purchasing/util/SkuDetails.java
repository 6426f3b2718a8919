// Stand-in for the in-app billing helper's SkuDetails (Google Play Billing v3 helper classes): the
// store's listing of one product.
package com.alrefen.imcreader.purchasing.util;

/**
 * One product as the store lists it: its type, SKU and formatted price.
 */
public class SkuDetails {

    private String mItemType;
    private String mSku;
    private String mPrice;

    SkuDetails(String itemType, String sku, String price) {
        mItemType = itemType;
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }
}
