/*
 * Holds one purchase as a table row that OrmLite rebuilds through the no-argument constructor and
 * the setters. Start date and token have setters only, so this class can write them but not read
 * them back; the SKU, end date, type, user and price can be read.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for a purchase receipt: the product SKU, when the purchase started and ends,
 * its type ("subscription"), the store user, the purchase token and the price. The column names
 * are queried by OrmLitePurchasedReceiptDAO.
 */
@DatabaseTable
public class PurchasedReceipt {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_SKU = "sku";
    /**
     * These names are the column names themselves, so changing one renames the column the field
     * maps to and leaves rows stored under the old name unmatched.
     */
    public static final String FIELD_NAME_START_DATE = "start_date";
    public static final String FIELD_NAME_END_DATE = "end_date";
    public static final String FIELD_NAME_TYPE = "type";
    public static final String FIELD_NAME_USER = "user";
    public static final String FIELD_NAME_TOKEN = "token";
    public static final String FIELD_NAME_PRICE = "price";

    /**
     * Null until OrmLite inserts the row and assigns it; there is no getter for it.
     */
    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_SKU)
    private String receiptSKU;

    /**
     * Both dates are boxed Longs, so an unset start or end date is stored as null rather than 0.
     */
    @DatabaseField(columnName = FIELD_NAME_START_DATE)
    private Long receiptStartDate;

    @DatabaseField(columnName = FIELD_NAME_END_DATE)
    private Long receiptEndDate;

    @DatabaseField(columnName = FIELD_NAME_TYPE)
    private String receiptType;

    @DatabaseField(columnName = FIELD_NAME_USER)
    private String receiptUser;

    /**
     * With no getter, a stored token can only be reached by querying its column directly.
     */
    @DatabaseField(columnName = FIELD_NAME_TOKEN)
    private String receiptToken;

    /**
     * Kept as text, so the price keeps whatever formatting it was given and must be parsed before
     * it can be compared or summed.
     */
    @DatabaseField(columnName = FIELD_NAME_PRICE)
    private String receiptPrice;

    public PurchasedReceipt() {
        // needed by OrmLite
    }

    public String getReceiptSKU() {
        return receiptSKU;
    }

    public void setReceiptSKU(String receiptSKU) {
        this.receiptSKU = receiptSKU;
    }

    public void setReceiptStartDate(Long receiptStartDate) {
        this.receiptStartDate = receiptStartDate;
    }

    /**
     * Returns null for a receipt whose end date was never set, so unboxing the result into a long
     * would throw NullPointerException.
     */
    public Long getReceiptEndDate() {
        return receiptEndDate;
    }

    public void setReceiptEndDate(Long receiptEndDate) {
        this.receiptEndDate = receiptEndDate;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public String getReceiptUser() {
        return receiptUser;
    }

    public void setReceiptUser(String receiptUser) {
        this.receiptUser = receiptUser;
    }

    public void setReceiptToken(String receiptToken) {
        this.receiptToken = receiptToken;
    }

    public String getReceiptPrice() {
        return receiptPrice;
    }

    public void setReceiptPrice(String receiptPrice) {
        this.receiptPrice = receiptPrice;
    }
}
