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
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrotec.android.subloader.stubs.Device;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: play, and the action sheet of a local video. */
public class VideoActionsTest extends AppTestBase {

    private static View row(FragmentActivity videos, int index) {
        return ((RecyclerView) Device.page(videos, 0).findViewById(R.id.recycler_view)).getChildAt(index);
    }

    @Test
    public void playHandsTheVideoAndItsSubtitleToAPlayerOrSaysThereIsNone() throws Exception {
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        File srt = write("Movies/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        FragmentActivity videos = start().get();

        row(videos, 0).findViewById(R.id.video_thumbnail_container).performClick();

        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content://com.talrotec.android.subloader.provider/external/Movies/Other.Film.2015.HDTV.x264.avi",
                play.getData().toString());
        assertEquals("video/*", play.getType());
        assertArrayEquals(new Uri[]{Uri.fromFile(srt)}, play.getParcelableArrayExtra("subs"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(videos, 0).findViewById(R.id.video_thumbnail_container).performClick();
        assertEquals("No video player found", ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and picks the action of its sheet. */
    private static void actionSheet(FragmentActivity videos, int row, int action) {
        row(videos, row).performLongClick();
        Device.idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        Device.idle();
    }

    @Test
    public void theActionSheetShowsInfoAndDeletesAfterAsking() throws Exception {
        File film = write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        File srt = write("Movies/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        File holiday = write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();

        actionSheet(videos, 0, R.id.show_info);
        assertEquals(holiday.getAbsolutePath(), Device.text(shownAlert().getWindow().getDecorView(), R.id.video_path).toString());
        assertEquals(View.GONE, shownAlert().findViewById(R.id.subtitles_path).getVisibility());
        actionSheet(videos, 1, R.id.show_info);
        assertEquals(srt.getAbsolutePath(), Device.text(shownAlert().getWindow().getDecorView(), R.id.subtitles_path).toString());

        actionSheet(videos, 1, R.id.delete_subtitles);
        assertTrue("asks first", srt.exists());
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> "Subtitles deleted".equals(ShadowToast.getTextOfLatestToast()));
        Device.waitUntilLoaded(videos);
        assertFalse(srt.exists());
        assertEquals("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n"
                + "  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", Device.screen(videos));

        actionSheet(videos, 0, R.id.delete_video);
        assertTrue("asks first", holiday.exists());
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> "Video deleted".equals(ShadowToast.getTextOfLatestToast()));
        Device.waitUntilLoaded(videos);
        assertFalse(holiday.exists());
        assertTrue(film.exists());
        assertEquals("My videos\n[Local]\n  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", Device.screen(videos));
    }
}
