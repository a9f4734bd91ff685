/*
 * Exercises the upgrade paths of the free version. With store prices the upgrade menu opens a
 * subscribe dialog, and its purchase leaves the app free; without prices, both the upgrade menu
 * and the premium-feature prompt of auto-download all open the full version's store page.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.talrotec.android.subloader.stubs.Device;

import org.junit.Test;

/** Upgrade, in the free version. */
public class UpgradeTest extends AppTestBase {

    /**
     * Reads a text view of the dialog by id.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theSubscribeDialogShowsTheStorePricesAndThePurchaseEndsUnpaid() throws Exception {
        FragmentActivity videos = start().get();

        clickMenu(videos, R.id.action_upgrade);

        AlertDialog subscribe = shownAlert();
        assertEquals("No ads and every feature for $1.99 a month or $4.99 for three months.",
                text(subscribe, R.id.subscribe_message));
        assertEquals("1 month: $1.99", text(subscribe, R.id.radioButton_1m));
        assertEquals("3 months: $4.99", text(subscribe, R.id.radioButton_3m));
        // 4.99 / 3 ≈ 1.663 is shown as 1.66 a month, and 1.66 / 1.99 ≈ 0.834 is 16% less than the
        // monthly price.
        assertEquals("That is 1.66 a month (-16%)", text(subscribe, R.id.text_3m_advantages));
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // The purchase does not make the app premium: it stays free.
        assertTrue(Utils.isFreeVersion());
    }

    @Test
    public void withoutStorePricesTheFullVersionsStorePageOpens() throws Exception {
        FragmentActivity videos = start().get();
        // the store answered no prices
        Utils.setSubscriptionDetails1m(null);

        clickMenu(videos, R.id.action_upgrade);
        assertEquals("market://details?id=com.talrotec.android.subloaderfull",
                shadowOf(videos).getNextStartedActivity().getDataString());

        // Auto-download all asks first and only opens the store page once the offer is accepted.
        clickMenu(videos, R.id.action_auto_download_all);
        AlertDialog buyFull = shownAlert();
        assertEquals("Auto-download all is a premium feature. Get the full version?", text(buyFull, android.R.id.message));
        buyFull.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("market://details?id=com.talrotec.android.subloaderfull",
                shadowOf(videos).getNextStartedActivity().getDataString());
    }
}
