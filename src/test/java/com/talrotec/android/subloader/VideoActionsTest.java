/*
 * Exercises playing a local video and its action sheet's info and delete entries, checked against
 * the files on disk and the videos list. Deletions wait for their toast before checking files,
 * since they finish after the confirming click. The last test turns the screen between asking and
 * confirming, and the delete must still happen.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talrotec.android.subloader.stubs.Device;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Play, and the action sheet of a local video. */
public class VideoActionsTest extends AppTestBase {

    @Test
    public void playHandsTheVideoAndItsSubtitleToAPlayerOrSaysThereIsNone() throws Exception {
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        File srt = write("Movies/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        FragmentActivity videos = start().get();

        videoRow(videos, 0, 0).findViewById(R.id.video_thumbnail_container).performClick();

        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The video goes to the player as a content URI under the app's provider, not as a file
        // path.
        assertEquals("content://com.talrotec.android.subloader.provider/external/Movies/Other.Film.2015.HDTV.x264.avi",
                play.getData().toString());
        assertEquals("video/*", play.getType());
        // The subtitle beside it is passed in the "subs" extra as a file URI.
        assertArrayEquals(new Uri[]{Uri.fromFile(srt)}, play.getParcelableArrayExtra("subs"));

        // Robolectric now resolves started intents against installed activities, so with no player
        // the start fails and the app toasts instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        videoRow(videos, 0, 0).findViewById(R.id.video_thumbnail_container).performClick();
        assertEquals("No video player found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theActionSheetShowsInfoAndDeletesAfterAsking() throws Exception {
        File film = write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        File srt = write("Movies/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        File holiday = write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();

        // Rows are ordered by name: row 0 is Holiday, row 1 Other.Film.
        actionSheet(videos, 0, 0, R.id.show_info);
        assertEquals(holiday.getAbsolutePath(), Device.text(shownAlert().getWindow().getDecorView(), R.id.video_path).toString());
        // Holiday has no subtitle, so the subtitle path is hidden.
        assertEquals(View.GONE, shownAlert().findViewById(R.id.subtitles_path).getVisibility());
        actionSheet(videos, 0, 1, R.id.show_info);
        assertEquals(srt.getAbsolutePath(), Device.text(shownAlert().getWindow().getDecorView(), R.id.subtitles_path).toString());

        actionSheet(videos, 0, 1, R.id.delete_subtitles);
        // Picking delete only opens the confirmation; the file is removed after the positive
        // button.
        assertTrue("asks first", srt.exists());
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> "Subtitles deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(srt.exists());
        // Deleting the subtitle keeps the video in the list.
        assertScreen("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n"
                + "  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", videos);

        actionSheet(videos, 0, 0, R.id.delete_video);
        assertTrue("asks first", holiday.exists());
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> "Video deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(holiday.exists());
        assertTrue(film.exists());
        assertScreen("My videos\n[Local]\n  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", videos);
    }

    @Test
    public void confirmingTheDeleteAfterTheScreenTurnedStillDeletesTheVideo() throws Exception {
        File holiday = write("Holiday.2019.mp4", new byte[3000]);
        ActivityController<FragmentActivity> videos = start();
        actionSheet(videos.get(), 0, 0, R.id.delete_video);

        // Destroys and recreates the activity as a screen turn would; after idle the confirmation
        // is shown again, and confirming it there must still delete the file.
        videos.recreate();
        Device.idle();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Device.waitUntil(() -> "Video deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(holiday.exists());
    }
}
