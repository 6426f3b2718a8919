package com.alrefen.imcreader.purchasing;

/**
 * A store purchase in the form the publisher's purchase server (IFS) is sent: the product, the
 * magazine it belongs to, "inapp" or "subs", the store's purchase token and the purchase time in
 * milliseconds.
 */
public class SharedPurchase {

    private String sku;
    private int magId;
    private String type;
    private String token;
    private long purchaseDate;
    private String userId;

    public SharedPurchase() {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getMagId() {
        return magId;
    }

    public void setMagId(int magId) {
        this.magId = magId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getUserId() {
        return userId;
    }
}
