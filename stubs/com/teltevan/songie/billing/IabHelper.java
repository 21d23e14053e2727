// Stand-in for Google Play in-app billing (a billing service that is not rebuilt here). It
// answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends with a
// failure. Only a test's own call to setStorePurchase makes the store report a purchase. It checks
// no key.
package com.teltevan.songie.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * What the store reports as bought; null, unpaid, unless a test sets it.
     */
    private static Purchase sStorePurchase;

    private boolean mSetupDone;
    private boolean mDisposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: makes the store report this purchase, or none when null.
     */
    public static void setStorePurchase(Purchase purchase) {
        sStorePurchase = purchase;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mSetupDone = true;
        // Unlike the real helper, a second call succeeds again instead of throwing because setup
        // is already done.
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        if (sStorePurchase != null) {
            inventory.addPurchase(sStorePurchase);
        }
        // The listener runs before this returns, whereas the real helper queries on a background
        // thread.
        listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        checkSetupDone("launchPurchaseFlow");
        if (sStorePurchase != null && sStorePurchase.getSku().equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), sStorePurchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: no store on this device"), null);
        }
    }

    /**
     * No store screen is ever started, so no activity result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Every operation here ends before it returns, so none is left in progress.
     */
    public void flagEndAsync() {
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
