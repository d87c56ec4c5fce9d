// Stand-in for the Google Play in-app billing helper (a billing service is not rebuilt): a store
// that answers unpaid. Setup succeeds, the inventory holds no items and no purchases, and every
// purchase flow fails. Only a test's own call to setPurchase makes the store own a purchase.
package com.zalrebex.zangj.billing.utils;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store owns this purchase until it is consumed. */
    public static void setPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabException {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory(owned));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabException {
        checkNotDisposed();
        listener.onIabPurchaseFinished(new IabResult(false, "Item unavailable: " + sku), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabException {
        checkNotDisposed();
        boolean consumed = owned.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, new IabResult(consumed, consumed ? "Successful consume of sku " + purchase.getSku() : "Item not owned"));
    }

    public void dispose() throws IabException {
        checkNotDisposed();
        disposed = true;
    }

    private void checkNotDisposed() throws IabException {
        if (disposed) {
            throw new IabException("IabHelper was disposed of");
        }
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
