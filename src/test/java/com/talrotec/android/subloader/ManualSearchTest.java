/*
 * Checks the manual search from the menu. Without premium, the menu shows the subscription offer
 * and opens no other screen. With premium, the typed name opens a subtitle list of three matching
 * rows, and downloading the first row writes its file into the subloader folder under Download.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotec.android.subloader.stubs.Device;

import java.io.File;

import org.junit.Test;

/** Manual search, premium only. */
public class ManualSearchTest extends SitesTestBase {

    @Test
    public void theFreeVersionOffersTheUpgradeInstead() throws Exception {
        FragmentActivity videos = start().get();

        clickMenu(videos, R.id.action_manual_search);

        AlertDialog buy = shownAlert();
        assertEquals("Manual search is a premium feature. Subscribe for $1.99 a month or $4.99 for three months.",
                ((TextView) buy.findViewById(R.id.subscribe_message)).getText().toString());
        // No started activity means the free user's tap stopped at the offer.
        assertNull(shadowOf(videos).getNextStartedActivity());
    }

    @Test
    public void listsTheSubtitlesOfTheTypedNameAndDownloadsIntoDownloads() throws Exception {
        FragmentActivity videos = start().get();
        // The premium flag starts off for each test, so it is switched on before the menu is used.
        Utils.setIsPremiumSubscription(true);

        clickMenu(videos, R.id.action_manual_search);
        AlertDialog search = shownAlert();
        ((EditText) search.findViewById(R.id.manual_search_entry)).setText("The Movie");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FragmentActivity subtitles = Device.follow(videos).get();
        Device.waitUntilLoaded(subtitles);

        // Each row shows language, title and release name; the second row carries one extra field.
        assertEquals("English | The Movie | The.Movie.2010.720p.BluRay.x264\n"
                        + "English | The Movie | The.Movie.2010.720p.BluRay.x264 | HI\n"
                        + "English | The Movie | The.Movie.2010.1080p.WEB-DL.x264\n",
                subtitleRows(subtitles, 0));
        downloadFirstRow(subtitles);
        // A manual search has no video to save beside, so the file goes to the Download fallback
        // under the release's name.
        assertEquals(THE_MOVIE_EN, read(new File(storage, "Download/subloader/The.Movie.2010.720p.BluRay.x264.srt")));
    }
}
