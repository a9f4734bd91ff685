/*
 * Shared activity base that runs in-app billing setup, reads the two subscription products'
 * inventory, stores premium status and product details in Utils, and shows a banner ad only for
 * the free version. ensureBilling starts helper setup; on success it registers a receiver for
 * purchase-update broadcasts and queries inventory, whose result flows through
 * onQueryInventoryFinished before the caller's callback gets the helper. Later broadcasts and
 * activity results reach the helper through Utils.callIabHelperInstance, and onDestroy unregisters
 * the receiver and disposes the shared helper. Billing errors are logged, sent to Crashlytics when
 * an exception exists, and shown in a dialog.
 */
package com.talrotec.android.subloader.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.util.IEnsureBilling;
import com.talrotec.android.subloader.util.IabBroadcastReceiver;
import com.talrotec.android.subloader.util.IabHelper;
import com.talrotec.android.subloader.util.IabResult;
import com.talrotec.android.subloader.util.Inventory;
import com.talrotec.android.subloader.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseActivity extends AppCompatActivity implements IEnsureBilling, IabBroadcastReceiver.IabBroadcastListener, IabHelper.QueryInventoryFinishedListener {

    private static final String TAG = "BaseActivity";

    /**
     * Event logger created lazily in ensureBilling; complain, alert and onQueryInventoryFinished
     * use it directly.
     */
    protected AppEventsLogger logger;

    /**
     * Set only after setup succeeds, so it stays null when billing never came up.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Screens without an ad_view are left alone; paid installs hide the banner instead of
        // loading a request.
        AdView mAdView = this.findViewById(R.id.ad_view);
        if (mAdView != null) {
            if (Utils.isFreeVersion()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();

                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Purchase flows finish here, so the result is forwarded to the helper once one is
        // available; if none can be set up, the result is not forwarded.
        Utils.callIabHelperInstance(this, new OnSetupFinished() {
            @Override
            public void onSetupFinished(IabHelper mHelper) {
                mHelper.handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onSetupFailed() {

            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is only registered after a successful setup, so the null check avoids
        // unregistering one that was never registered.
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);

        if (logger != null)
            logger.logEvent("Destroying helper.");
        Utils.disposeIabHelperInstance();
    }

    /**
     * Records the message as an event, reports the exception if one is given, and shows the
     * message to the user through alert.
     */
    void complain(String message, Exception exception) {
        logger.logEvent("**** TrivialDrive Error: " + message);
        if (exception != null)
            Crashlytics.logException(exception);
        alert("Error: " + message);
    }

    void alert(String message) {
        // Skips the dialog while the activity is finishing, when its window may already be going
        // away.
        if (!this.isFinishing()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            logger.logEvent("Showing alert dialog: " + message);
            bld.create().show();
        }

    }

    @Override
    public void ensureBilling(final IabHelper mHelper, final OnSetupFinished callback) {
        // Setup can run before any other code creates the logger, so it is made here.
        if (logger == null)
            logger = AppEventsLogger.newLogger(this);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        logger.logEvent("Starting setup.");
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    logger.logEvent("Setup finished.");
                    analytics.logEvent("inapp_setup_end", null);

                    // A failed result is reported to the user and ends with onSetupFailed;
                    // inventory is not queried.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        analytics.logEvent("inapp_setup_fail", null);
                        complain("Problem setting up in-app billing: " + result, null);
                        callback.onSetupFailed();
                        return;
                    }

                    if (mHelper == null) {
                        callback.onSetupFailed();
                        return;
                    }

                    // Dynamically register for broadcast messages about updated purchases,
                    // after IabHelper is set up.
                    mBroadcastReceiver = new IabBroadcastReceiver(BaseActivity.this);
                    // Purchase-update broadcasts trigger receivedBroadcast, which re-queries
                    // inventory.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(mBroadcastReceiver, broadcastFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    logger.logEvent("Setup successful. Querying inventory.");
                    try {
                        // Queries with details for both subscription ids; the inner listener
                        // updates premium state first and only then hands the helper to the
                        // caller, so the caller sees fresh values.
                        mHelper.queryInventoryAsync(true, null, new ArrayList<>(Arrays.asList("premium_1m", "premium_3m")), new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                BaseActivity.this.onQueryInventoryFinished(result, inv);
                                callback.onSetupFinished(mHelper);
                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.", e);
                        callback.onSetupFailed();
                    }
                }
            });
        } catch (IllegalStateException e) {
            // startSetup throwing IllegalStateException means setup never started; the caller is
            // told of failure before the error dialog appears.
            callback.onSetupFailed();
            complain("Error starting in-app setup. Another async operation in progress.", e);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        Utils.callIabHelperInstance(this, new OnSetupFinished() {
            @Override
            public void onSetupFinished(IabHelper mHelper) {
                try {
                    // The single-listener overload routes the result to onQueryInventoryFinished
                    // on this activity.
                    mHelper.queryInventoryAsync(BaseActivity.this);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.", e);
                }
            }

            @Override
            public void onSetupFailed() {

            }
        });
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
        logger.logEvent("Query inventory finished.");

        Utils.callIabHelperInstance(this, new OnSetupFinished() {
            @Override
            public void onSetupFinished(IabHelper mHelper) {

                // Is it a failure?
                if (result.isFailure()) {
                    // A failed query leaves the stored premium flag and details unchanged.
                    complain("Failed to query inventory: " + result, null);
                    return;
                }

                logger.logEvent("Query inventory was successful.");

                Purchase premium3m = inventory.getPurchase("premium_3m");
                Purchase premium1m = inventory.getPurchase("premium_1m");
                // Premium means at least one of the two subscriptions is owned, auto-renewing and
                // passes verifyDeveloperPayload; for example, a premium_3m purchase with
                // auto-renew off and no premium_1m purchase gives false.
                boolean isPremiumSubscription = (premium3m != null && premium3m.isAutoRenewing() && verifyDeveloperPayload(premium3m)) || (premium1m != null && premium1m.isAutoRenewing() && verifyDeveloperPayload(premium1m));
                logger.logEvent("User " + (isPremiumSubscription ? "HAS" : "DOES NOT HAVE") + " premium subscription.");
                Utils.setIsPremiumSubscription(isPremiumSubscription);
                // Details are stored even when not subscribed, taken from the entries the query
                // returned for each id.
                Utils.setSubscriptionDetails3m(inventory.getSkuDetails("premium_3m"));
                Utils.setSubscriptionDetails1m(inventory.getSkuDetails("premium_1m"));

                logger.logEvent("Initial inventory query finished; enabling main UI.");
            }

            @Override
            public void onSetupFailed() {

            }
        });
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
}
