/*
 * Checks the premium auto-download of every listed video. After the confirmation, each video
 * without a subtitle gets one when a match exists, a subtitle already present is left untouched,
 * and a video with no match gets no file. A second test closes the screen right after confirming
 * and expects no result toast to appear afterwards.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.talrotec.android.subloader.stubs.Device;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Auto-download all, premium only. */
public class AutoDownloadTest extends SitesTestBase {

    @Test
    public void downloadsTheFirstSyncedSubtitleOfEachVideoWithoutOne() throws Exception {
        writeHashedMovie("Movies");
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        write("Movies/Some.Show.S01E02.HDTV.x264.mkv", new byte[3000]);
        File ownSubtitle = write("Movies/Some.Show.S01E02.HDTV.x264.srt", "mine".getBytes());
        write("Movies/Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();
        // The premium flag is reset to off before each test, so it is switched on here before the
        // menu is used.
        Utils.setIsPremiumSubscription(true);

        clickMenu(videos, R.id.action_auto_download_all);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two of the four videos get a subtitle: the show already has its own srt, and the holiday
        // video ends without one.
        Device.waitUntil(() -> "2 subtitles downloaded".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(THE_MOVIE_EN, read(new File(storage, "Movies/The.Movie.2010.720p.BluRay.x264.srt")));
        assertEquals("1\n00:00:02,000 --> 00:00:04,000\nNobody leaves this room.\n",
                read(new File(storage, "Movies/Other.Film.2015.HDTV.x264.srt")));
        assertEquals("mine", read(ownSubtitle));
        assertFalse(new File(storage, "Movies/Holiday.2019.srt").exists());
    }

    @Test
    public void leavingTheScreenStopsTheRun() throws Exception {
        writeHashedMovie("Movies");
        ActivityController<FragmentActivity> videos = start();
        Utils.setIsPremiumSubscription(true);
        clickMenu(videos.get(), R.id.action_auto_download_all);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // The screen is torn down right after confirming, while the background run may still be
        // going.
        videos.pause().stop().destroy();

        // Keeps the main looper running for three seconds so that any late result has time to post
        // its toast.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Device.idle();
        }
        assertNull("no result reaches the closed screen", ShadowToast.getTextOfLatestToast());
    }
}
