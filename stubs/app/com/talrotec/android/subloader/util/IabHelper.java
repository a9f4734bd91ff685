// Stand-in for the Play Store in-app billing helper: no store can be reached here. Setup succeeds,
// the store's catalogue holds premium_1m and premium_3m with a price each, no purchase is ever
// owned, and every purchase flow ends unpaid with a failure result.
package com.talrotec.android.subloader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The context and key are ignored here, while the real helper keeps them to bind to the store and
 * to check purchases against the key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Map<String, String> CATALOGUE_PRICES = new LinkedHashMap<>();

    static {
        CATALOGUE_PRICES.put("premium_1m", "$1.99");
        CATALOGUE_PRICES.put("premium_3m", "$4.99");
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private boolean setupDone = false;
    private boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isValid() {
        return setupDone && !disposed;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Answers at once: the details of the asked subscriptions that the catalogue holds, and no
     * purchase.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The listener is answered at once on the calling thread, whereas the real helper queries
        // on a background thread and answers later; moreItemSkus is ignored here.
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreSubsSkus != null) {
            for (String sku : moreSubsSkus) {
                if (CATALOGUE_PRICES.containsKey(sku)) {
                    inventory.addSkuDetails(new SkuDetails(sku, CATALOGUE_PRICES.get(sku)));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "No store is reachable: " + sku + " was not paid."), null);
    }

    /**
     * Always false here, whereas the real helper claims the result that carries its own purchase
     * request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }
}
