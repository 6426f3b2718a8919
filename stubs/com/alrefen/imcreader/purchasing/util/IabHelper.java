// Stand-in for the in-app billing helper IabHelper (Google Play Billing v3 helper classes, the old
// API without IabAsyncInProgressException) that talks to the store's billing service. No store is
// reached: the stand-in answers as a store where the user owns nothing and cannot pay.
package com.alrefen.imcreader.purchasing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing stand-in. Setup succeeds and subscriptions are supported. An inventory query lists every
 * asked SKU with a price and holds no purchases. A purchase flow ends with a failure result
 * (billing unavailable). Every listener is called back on the main thread, and queries may run
 * back to back.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The price every listed product carries. */
    public static final String STAND_IN_PRICE = "$1.99";

    /**
     * Set only by tests. While true, a purchase flow succeeds and its purchase is then reported as
     * owned by inventory queries. Nothing in the app sets it.
     */
    public static boolean paid = false;

    /** Purchases made while paid was set, by SKU. Queries report them only while paid is set. */
    private static final Map<String, Purchase> sOwnedPurchases = new HashMap<String, Purchase>();

    private Context mContext;
    private String mSignatureBase64;
    private boolean mSubscriptionsSupported = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                mSubscriptionsSupported = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * The SKU list is copied at once, since callers may clear it as soon as this returns. Details
     * are listed for the owned purchases and for every SKU in moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final List<String> skus = new ArrayList<String>();
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                if (paid) {
                    for (Purchase purchase : sOwnedPurchases.values()) {
                        inventory.addPurchase(purchase);
                        if (querySkuDetails) {
                            inventory.addSkuDetails(new SkuDetails(purchase.getItemType(), purchase.getSku(), STAND_IN_PRICE));
                        }
                    }
                }
                if (querySkuDetails) {
                    for (String sku : skus) {
                        if (inventory.getSkuDetails(sku) == null) {
                            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, sku, STAND_IN_PRICE));
                        }
                    }
                }
                if (listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * No purchase screen exists, so the result is posted straight to the listener: a failure
     * (billing unavailable) with no purchase, or, while paid is set, a successful purchase.
     */
    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                Purchase purchase = null;
                if (paid) {
                    long purchaseTime = System.currentTimeMillis();
                    purchase = new Purchase(itemType, sku, purchaseTime, "stand-in-token." + sku + "." + purchaseTime);
                    sOwnedPurchases.put(sku, purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no purchase was made.");
                }
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * The stand-in opens no purchase screen, so no activity result belongs to it: nothing is
     * handled and false is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
