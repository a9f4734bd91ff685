/*
 * Starts the app plainly and checks its first screen: the local tab alone with its strip hidden,
 * the free version's toolbar menu and the ad. A premium flag set before the start must be undone
 * by the billing answer, so the app ends up free.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;


import org.junit.Test;

/** Starting the app. */
public class StartTest extends AppTestBase {

    @Test
    public void opensOnTheLocalTabWithTheFreeMenuAndBillingAnswersUnpaid() throws Exception {
        // a subscription left in memory must not survive the billing answer
        Utils.setIsPremiumSubscription(true);

        FragmentActivity activity = start().get();

        assertScreen("My videos\n[Local]\n  No videos found\n", activity);
        // the only tab: the tab strip is hidden
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        // Titles are joined with a ";" after each one, so the expected string ends with one too.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        assertEquals("Manual search;Auto-download all;Upgrade;Settings;About;", titles.toString());
        assertTrue(Utils.isFreeVersion());
        // The ad is shown because the app counts as free.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
