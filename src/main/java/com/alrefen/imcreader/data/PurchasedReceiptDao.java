/*
 * Declares receipt storage: save or duplicate a receipt, fetch one by product code and start date,
 * or list receipts by product code, by type or all.
 */
package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Storage of purchase receipts.
 */
public interface PurchasedReceiptDao {

    public PurchasedReceipt getReceipt(String productCode, Long startDate);

    public List<PurchasedReceipt> getReceiptsWithSku(String productCode);

    public List<PurchasedReceipt> getAllReceipts();

    public List<PurchasedReceipt> getReceiptsByType(String type);

    public void saveReceipt(PurchasedReceipt purchasedReceipt);

    public PurchasedReceipt duplicateReceipt(PurchasedReceipt originalReceipt);
}
