// Stand-in for the in-app billing helper's Purchase (Google Play Billing v3 helper classes): one
// purchase the store reports as owned.
package com.alrefen.imcreader.purchasing.util;

/**
 * A purchase: the product's SKU and type ("inapp" or "subs"), the purchase time in milliseconds
 * and the store's purchase token.
 */
public class Purchase {

    private String mItemType;
    private String mSku;
    private long mPurchaseTime;
    private String mToken;

    Purchase(String itemType, String sku, long purchaseTime, String token) {
        mItemType = itemType;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mToken = token;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }
}
