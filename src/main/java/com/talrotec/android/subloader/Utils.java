/*
 * Gathers static helpers for reading text assets, matching file names against search words and
 * season/episode patterns, opening Play Store pages, measuring elapsed time, and running the
 * in-app subscription flow. The subscription flow keeps its state in static fields shared by every
 * caller: an active-subscription flag, one cached billing helper, and the price details of the
 * 1-month and 3-month products. Both price details must be stored through their setters before
 * subscriptions can be offered; the buy entry points check them and fall back to the full app's
 * store page when either is missing. Choosing a plan in the dialog leads to initiateSubscription,
 * which gets the helper through callIabHelperInstance and sets the flag when the purchase reports
 * the requested product.
 */
package com.talrotec.android.subloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.talrotec.android.subloader.util.IEnsureBilling;
import com.talrotec.android.subloader.util.IabHelper;
import com.talrotec.android.subloader.util.IabResult;
import com.talrotec.android.subloader.util.Purchase;
import com.talrotec.android.subloader.util.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
    /**
     * Reads a bundled asset as UTF-8 and returns its lines joined with no separators, so line
     * breaks are lost. It relies on the application singleton already being constructed and lets
     * open or read errors surface as IOException.
     */
    @NonNull
    public static String getStringFromAsset(@NonNull final String fileName) throws IOException
    {
        StringBuilder buf = new StringBuilder();

        InputStream json;
        json = SubloaderApplication.getContext().getAssets().open(fileName);

        BufferedReader in;
        in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
        String str;

        while ((str = in.readLine()) != null)
        {
            buf.append(str);
        }

        in.close();

        return buf.toString();
    }

    /**
     * Stop words that containsWords skips; each search word is lower-cased before the lookup, so
     * "The" is skipped as well.
     */
    private static final List<String> dico = Arrays.asList("the", "and", "&", "a", "xvid", "hdtv", "le", "la", "les");

    /**
     * Patterns tried in array order by getTvShowSeasonEp, and the first one matching the whole
     * name wins, so earlier entries take priority. In each pattern group 1 holds the season digits
     * and group 2 the episode digits.
     */
    private static final String[] regexps = {
            ".*[Ss]([0-9]+)[._-]*[Ee]([0-9]+)([^\\\\\\\\/]*)$",
            ".*[\\._ \\-]([0-9]+)x([0-9]+)([^\\\\/]*)",
            ".*[\\._ \\-]([0-9]+)([0-9][0-9])([\\._ \\-][^\\\\/]*)",
            ".*([0-9]+)([0-9][0-9])([\\._ \\-][^\\\\/]*)",
            ".*[\\\\\\\\/\\\\._ -]([0-9]+)([0-9][0-9])[^\\\\/]*",
            ".*Season ([0-9]+) - Episode ([0-9]+)[^\\\\/]*",
            ".*[\\\\\\\\/\\\\._ -][0]*([0-9]+)x[0]*([0-9]+)[^\\\\/]*",
            ".*\\[[Ss]([0-9]+)\\]_\\[[Ee]([0-9]+)\\]([^\\\\/]*)",
            ".*[\\._ \\-][Ss]([0-9]+)[\\.\\-]?[Ee]([0-9]+)([^\\\\/]*)",
            ".*[Ss]([0-9]+)[ ._-]*[Ee]([0-9]+)([^\\\\\\\\/]*)$"
    };

    /**
     * Returns true as soon as one search word that is not a stop word occurs anywhere in the path,
     * both sides lower-cased. For example, the words {"The","Office"} against
     * "/sdcard/the.office.s01e01.mkv" skip "the" and match "office". An empty array, or one
     * holding only stop words, gives false.
     */
    public static boolean containsWords(@NonNull final String filePath, @NonNull final String[] words)
    {
        boolean ret = false;

        for (String word : words)
        {
            if (!dico.contains(word.toLowerCase())  && filePath.toLowerCase().contains(word.toLowerCase()))
            {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns {season, episode} as the captured digit strings with leading zeros kept, or null
     * when no pattern matches. For "Show.S02E05.mkv" the first pattern already matches and gives
     * {"02","05"}.
     */
    @Nullable
    public static String[] getTvShowSeasonEp(@NonNull final String fileName)
    {
        String[] ret = null;
        for (String regex : regexps)
        {
            // Each pattern is compiled again on every call.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(fileName);
            // Only a whole-name match is accepted, with two or three capture groups. A third
            // group is not returned.
            if (m.matches() && m.groupCount() >= 2)
            {
                ret = new String[]{m.group(1), m.group(2)};
                break;
            }
        }

        return ret;
    }

    private static final String[] subExtensions = {"srt", "sub", "ass", "ssa", "smi"};

    /**
     * Returns the shared array itself, not a copy, so a caller writing into it changes the
     * extensions that every later caller sees.
     */
    @NonNull
    public static String[] getSubExtensionsArray()
    {
        return subExtensions;
    }

    /**
     * True exactly when no subscription has been recorded through setIsPremiumSubscription.
     */
    public static boolean isFreeVersion()
    {
        return !s_hasSubscription && "free".equals("free");
    }

    /**
     * Subscription state shared by all the static methods below. The price details stay null until
     * the setters store them, and the dialogs branch on that.
     */
    private static boolean s_hasSubscription = false;
    private static IabHelper s_helper = null;
    private static SkuDetails s_premium3m = null;
    private static SkuDetails s_premium1m = null;

    /**
     * Product IDs passed to the purchase flow; the subscribe dialog picks one based on which radio
     * button is checked.
     */
    public static final String SKU_PREMIUM_3M_SUBSCRIPTION = "premium_3m";
    public static final String SKU_PREMIUM_1M_SUBSCRIPTION = "premium_1m";

    public static void setIsPremiumSubscription(final boolean hasSubscription)
    {
        s_hasSubscription = hasSubscription;
    }

    /**
     * If a cached helper exists and reports itself valid, the callback gets it at once. Otherwise
     * a new helper is built from the ensurer's context and the key, replaces the shared one, and
     * is passed with the callback to ensurer.ensureBilling; in that branch the callback is not
     * called here.
     */
    static public void callIabHelperInstance(@NonNull final IEnsureBilling ensurer, @NonNull final IEnsureBilling.OnSetupFinished callback)
    {
        if (s_helper != null && s_helper.isValid())
        {
            callback.onSetupFinished(s_helper);
        }
        else
        {
            String aPart = "YOUR_PUBLIC_KEY_PART_A";
            String rPart = "YOUR_PUBLIC_KEY_PART_R";
            String mPart = "YOUR_PUBLIC_KEY_PART_M";

            // The key is assembled from its three parts in the order R, A, M, with fixed
            // separators between them.
            String base64EncodedPublicKey = rPart + "+" + aPart + "O/" + mPart;

            // create the helper, passing it our context and the public key to verify signatures with
            s_helper = new IabHelper(ensurer.getContext(), base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            s_helper.enableDebugLogging(false);

            ensurer.ensureBilling(s_helper, callback);
        }
    }

    /**
     * Releases the cached helper and clears the field, so the next callIabHelperInstance call
     * builds a new helper.
     */
    public static void disposeIabHelperInstance()
    {
        if (s_helper != null)
        {
            s_helper.disposeWhenFinished();
            s_helper = null;
        }
    }

    /**
     * Must be set together with setSubscriptionDetails1m before the subscription dialog can be
     * offered, because showBuyFullDialog and showUpgradeSubscribeDialog test both for null.
     */
    public static void setSubscriptionDetails3m(final SkuDetails details)
    {
        s_premium3m = details;
    }

    public static void setSubscriptionDetails1m(final SkuDetails details)
    {
        s_premium1m = details;
    }

    /**
     * Does nothing once a subscription is recorded. While either price detail is missing, no
     * prices can be shown, so it logs an event and shows a yes/no dialog whose yes button opens
     * the full app's store page. Otherwise it shows the subscription dialog for the item.
     */
    public static void showBuyFullDialog(@NonNull final IEnsureBilling ensurer, String item_name)
    {
        if (!s_hasSubscription)
        {
            if (s_premium1m == null || s_premium3m == null)
            {
                final Context context = ensurer.getContext();

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("inapp_buy_full", null);

                AlertDialog.Builder buyFullDialog;
                buyFullDialog = new AlertDialog.Builder(context);
                buyFullDialog.setTitle(context.getString(R.string.buy_title));
                buyFullDialog.setMessage(context.getString(R.string.buy_message, item_name));
                buyFullDialog.setPositiveButton(context.getString(R.string.buy_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        Utils.openSubloaderFullInPlaystore(context);
                    }
                });

                buyFullDialog.setNegativeButton(context.getString(R.string.buy_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                    }
                });

                buyFullDialog.show();
            }
            else
            {
                showSubscribeDialog(ensurer, item_name);
            }
        }
    }

    /**
     * A null item name selects the upgrade wording in showSubscribeDialog. When prices are
     * missing, it goes straight to the store page with no dialog.
     */
    public static void showUpgradeSubscribeDialog(@NonNull final IEnsureBilling ensurer)
    {
        if (s_premium1m != null && s_premium3m != null)
            showSubscribeDialog(ensurer, null);
        else
            openSubloaderFullInPlaystore(ensurer.getContext());
    }

    /**
     * Precondition: both price details are non-null, because their prices are read without checks.
     * A null item name selects the upgrade message; otherwise the message names the item.
     */
    public static void showSubscribeDialog(@NonNull final IEnsureBilling ensurer, final String item_name)
    {
        if (!s_hasSubscription)
        {
            final Context context = ensurer.getContext();

            Bundle bundle_item = new Bundle();
            // The item name may be null here, and the bundle then carries a null value.
            bundle_item.putString("item_name", item_name);

            FirebaseAnalytics.getInstance(context).logEvent("inapp_subscribe_dialog", bundle_item);

            AlertDialog.Builder buyFullDialog;
            buyFullDialog = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View subscription_message = inflater.inflate(R.layout.dialog_subscribe, null);

            TextView message = subscription_message.findViewById(R.id.subscribe_message);
            String message_text;
            if (item_name == null)
                message_text = context.getString(R.string.subscribe_upgrade_message, s_premium1m.getPrice(), s_premium3m.getPrice());
            else
                message_text = context.getString(R.string.subscribe_message, item_name, s_premium1m.getPrice(), s_premium3m.getPrice());
            message.setText(message_text);

            // Declared final so the positive button's listener can read which button is checked
            // when it is clicked.
            final RadioButton radio_1m = subscription_message.findViewById(R.id.radioButton_1m);
            final RadioButton radio_3m = subscription_message.findViewById(R.id.radioButton_3m);

            radio_1m.setText(context.getString(R.string.subscribe_1m_message, s_premium1m.getPrice()));
            radio_3m.setText(context.getString(R.string.subscribe_3m_message, s_premium3m.getPrice()));

            TextView message3m = subscription_message.findViewById(R.id.text_3m_advantages);
            // Prices become parseable by turning commas into dots, replacing each run of other
            // non-numeric characters with a space, and trimming, so "2,99 €" becomes "2.99". A
            // price with grouping separators, such as "1,299.00", ends up with two dots and fails
            // to parse.
            String price3m_s = s_premium3m.getPrice().replace(",", ".").replaceAll("[^-.0-9]+"," ").trim();
            String price1m_s = s_premium1m.getPrice().replace(",", ".").replaceAll("[^-.0-9]+"," ").trim();

            try
            {
                float price3m = Float.parseFloat(price3m_s);
                float price1m = Float.parseFloat(price1m_s);

                // Worked example: 3-month 7.99 and 1-month 2.99 give a per-month price of 2.6633,
                // and 1 - 2.6633/2.99 = 0.1093, so percentChange rounds to 11. The text then
                // receives "2.66", formatted with the default locale's decimal separator, and -11.
                float per_month = price3m / 3;
                long percentChange = Math.round(100 * (1 - (per_month / price1m)));

                DecimalFormat f = new DecimalFormat("##.00");
                message3m.setText(context.getString(R.string.text_3m_advantages, f.format(per_month), -percentChange));
            }
            catch (NumberFormatException nfe)
            {
                // If either price fails to parse, the advantages line shows "?" and 0 and the
                // dialog is still shown.
                message3m.setText(context.getString(R.string.text_3m_advantages, "?", 0));
            }

            buyFullDialog.setTitle(context.getString(R.string.buy_title));

            buyFullDialog.setView(subscription_message);

            buyFullDialog.setPositiveButton(context.getString(R.string.subscribe_button), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int whichButton)
                {
                    // Falls back to the 1-month product whenever the 3-month button is not
                    // checked, including when neither button is checked.
                    String sku = radio_3m.isChecked() ? SKU_PREMIUM_3M_SUBSCRIPTION : SKU_PREMIUM_1M_SUBSCRIPTION;

                    Bundle bundle_item = new Bundle();
                    bundle_item.putString("item_name", sku);

                    FirebaseAnalytics.getInstance(context).logEvent("inapp_subscribe_start", bundle_item);

                    initiateSubscription(ensurer, sku);
                }
            });

            buyFullDialog.setNegativeButton(context.getString(R.string.buy_no), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    // Reuses the bundle built for the opening event, so the cancel event carries
                    // the original item name.
                    FirebaseAnalytics.getInstance(context).logEvent("inapp_subscribe_cancel", bundle_item);
                    dialog.cancel();
                }
            });

            buyFullDialog.create().show();
        }
    }

    /**
     * Request code passed with every subscription purchase launch.
     */
    private static final int REQUEST_CODE = 121;

    /**
     * The ensurer's context must be an Activity, because it is cast before the flow is launched. A
     * failed cast or any other exception thrown while launching is reported to crash reporting
     * instead of being thrown. A failed helper setup is ignored silently.
     */
    private static void initiateSubscription(@NonNull final IEnsureBilling ensurer, @NonNull final String sku)
    {
        try {
            final Context context = ensurer.getContext();
            // The launch happens inside the callback, so it runs only once a helper is handed
            // over.
            callIabHelperInstance(ensurer, new IEnsureBilling.OnSetupFinished()
            {
                @Override
                public void onSetupFinished(final IabHelper helper)
                {
                    try
                    {
                        helper.launchSubscriptionPurchaseFlow((Activity) context, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
                        {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info)
                            {
                                // A failure only logs an event. On success, the subscription flag
                                // is set only if the purchase's SKU equals the requested one; any
                                // other SKU is ignored.
                                if (result.isFailure())
                                {
                                    FirebaseAnalytics firebaseAnalytics;
                                    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                    firebaseAnalytics.logEvent("inapp_subscribe_fail", null);
                                }
                                else if (info.getSku().equals(sku))
                                {
                                    Bundle bundle_item = new Bundle();
                                    bundle_item.putString("item_name", sku);

                                    FirebaseAnalytics.getInstance(context).logEvent("inapp_subscribe_success", bundle_item);

                                    setIsPremiumSubscription(true);
                                }
                            }
                        }, "1-judri-lenta-X");
                    }
                    catch (Exception e)
                    {
                        FirebaseCrash.report(e);
                    }
                }

                @Override
                public void onSetupFailed()
                {
                }
            });
        }
        catch (Exception e)
        {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Opens the store page of the separate full-version package, not this app's own page.
     */
    public static void openSubloaderFullInPlaystore(@NonNull final Context context)
    {
        openAppInPlayStore(context, "com.talrotec.android.subloaderfull");
    }

    public static void openAppInPlayStore(@NonNull final Context context)
    {
        openAppInPlayStore(context, context.getPackageName());
    }

    /**
     * Tries the market: URI first; if no activity can handle it, the ActivityNotFoundException
     * switches to the https store page. FLAG_ACTIVITY_NEW_TASK is required because the context may
     * not be an Activity, for example the application context.
     */
    private static void openAppInPlayStore(@NonNull final Context context, @NonNull final String appPackageName)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Whole seconds since an earlier System.nanoTime() reading, rounded up. A start taken 1.2 s
     * earlier gives 2, and only exactly zero elapsed time gives 0.
     */
    public static int getElapsedSeconds(final long nanoTime)
    {
        return (int) Math.ceil((System.nanoTime() - nanoTime) / 1000000000.0);
    }
}
