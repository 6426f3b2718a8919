/*
 * Callbacks for reporting purchase and restore outcomes, including error codes and lost
 * connectivity, and for refreshing the UI and issue prices.
 */
package com.alrefen.imcreader.purchasing;

public interface PurchaseFinishedListener {
    void updateUI();

    void restorePurchasesSuccessResponse();

    void restorePurchasesFailedResponse();

    void restorePurchasesNoConnection();

    void purchaseSuccessResponse(String purchaseType, String sku);

    void purchaseFailedResponse(int errorCode);

    void updateIssuePrices();
}
