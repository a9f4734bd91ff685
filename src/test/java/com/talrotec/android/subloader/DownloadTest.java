/*
 * Covers downloading a subtitle from a video's subtitle list. The file lands next to the video,
 * and the video list then marks it. When that spot is blocked, the file goes to a subloader folder
 * under Download instead. A rating prompt appears after the third download only, and not again
 * once declined. Recreating the subtitle screen mid-download must leave no progress dialog
 * showing.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.talrotec.android.subloader.stubs.Device;
import com.talrotec.android.subloader.view.activity.SubtitleListActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloading a subtitle. */
public class DownloadTest extends SitesTestBase {

    /** Opens the video's subtitle list, taps its first OpenSubtitles row and waits for the screen to close. */
    private static FragmentActivity downloadFirstSubtitle(FragmentActivity videos, int videoRow) throws Exception {
        FragmentActivity subtitles = openSubtitles(videos, videoRow);
        downloadFirstRow(subtitles);
        return subtitles;
    }

    @Test
    public void writesTheSubtitleNextToTheVideoAndTheListShowsIt() throws Exception {
        File movie = writeHashedMovie("Movies");
        FragmentActivity videos = start().get();

        FragmentActivity subtitles = downloadFirstSubtitle(videos, 0);

        // The subtitle keeps the video's name with the extension swapped for srt and sits in the
        // same folder.
        File srt = new File(movie.getParentFile(), "The.Movie.2010.720p.BluRay.x264.srt");
        assertEquals(THE_MOVIE_EN, read(srt));
        assertEquals("Subtitle saved to " + srt.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The subtitle screen reports the download to its caller through its result code, which
        // returnResult then hands to the videos screen.
        assertEquals(SubtitleListActivity.RESULT_SUB_DOWNLOADED, shadowOf(subtitles).getResultCode());
        Device.returnResult(subtitles, videos);
        // 195 KB is the 200000-byte movie divided by 1024 and rounded down (195.3); SRT is the
        // badge for the new file.
        assertScreen("My videos\n[Local]\n  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies | SRT\n", videos);
    }

    @Test
    public void writesIntoDownloadsWhenTheVideosFolderCantTakeIt() throws Exception {
        writeHashedMovie("Movies");
        // the subtitle's place next to the video is taken by a folder, which no file can replace
        new File(storage, "Movies/The.Movie.2010.720p.BluRay.x264.srt").mkdirs();

        downloadFirstSubtitle(start().get(), 0);

        // The fallback keeps the video's base name and lands in a subloader folder under the
        // storage's Download folder.
        File srt = new File(storage, "Download/subloader/The.Movie.2010.720p.BluRay.x264.srt");
        assertEquals(THE_MOVIE_EN, read(srt));
        assertEquals("Subtitle saved to " + srt.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForARatingEveryThirdDownloadUntilNever() throws Exception {
        writeHashedMovie("Movies");
        FragmentActivity videos = start().get();

        for (int download = 1; download <= 6; download++) {
            // Resetting means shownAlert sees only a dialog opened during this iteration's
            // download.
            ShadowDialog.reset();
            Device.returnResult(downloadFirstSubtitle(videos, 0), videos);
            AlertDialog rate = shownAlert();
            // Only download 3 of the six may prompt; after it is declined, downloads 4 to 6 must
            // show no prompt.
            assertEquals("rate dialog after download " + download, download == 3, rate != null);
            if (rate != null) {
                rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
    }

    @Test
    public void turningTheScreenDuringADownloadLeavesNoProgressInTheWay() throws Exception {
        writeHashedMovie("Movies");
        FragmentActivity videos = start().get();
        // Tapping the first video opens its subtitle list.
        videoRow(videos, 0, 0).performClick();
        ActivityController<FragmentActivity> subtitles = Device.follow(videos);
        Device.waitUntilLoaded(subtitles.get());
        ((RecyclerView) Device.page(subtitles.get(), 0).findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        // the download ends with the screen's view; its progress must not stay on the new screen
        subtitles.recreate();
        // After recreate, get returns the new activity instance, so the wait applies to the
        // rebuilt screen.
        Device.waitUntilLoaded(subtitles.get());

        // The check passes when there is no dialog at all, or when the latest dialog is not a
        // showing progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
