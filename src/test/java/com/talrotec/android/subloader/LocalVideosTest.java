/*
 * Checks what the local videos tab lists from the device's storage. Names are sorted, each row
 * shows its size and parent folder, and an SRT badge marks a video with a subtitle beside it. The
 * no-subtitle-only setting drops videos that have one. A refused storage permission shows a
 * message in place of the list, and new files appear after a swipe refresh or once the list's view
 * is rebuilt.
 */
package com.talrotec.android.subloader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.stubs.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The local videos tab. */
public class LocalVideosTest extends AppTestBase {

    @Test
    public void listsTheVideosOfTheStorageSortedWithTheirSubtitleBadgeAndHonoursNoSubOnly() throws Exception {
        writeHashedMovie("Movies");
        write("Movies/sub/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        write("Movies/sub/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        // An uppercase extension still counts as a video; a file at the storage root shows
        // "storage" as its folder.
        write("Some.Show.S01E02.HDTV.x264.MP4", new byte[2048]);
        write("DCIM/Camera/clip.mp4", new byte[100]);
        write("Movies/notes.txt", "not a video".getBytes());

        // 3000 and 2048 bytes divided by 1024 and rounded down both give 2 KB; only the avi has an
        // srt beside it, so only it carries SRT, and the text file and camera clip are absent.
        assertScreen("My videos\n[Local]\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | sub | SRT\n"
                        + "  Some.Show.S01E02.HDTV.x264.MP4 | 2 KB | storage\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies\n", start().get());

        // With the preference on, a second launch drops the avi because it already has a subtitle.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).setNoSubOnly(true);
        assertScreen("My videos\n[Local]\n"
                        + "  Some.Show.S01E02.HDTV.x264.MP4 | 2 KB | storage\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies\n", start().get());
    }

    @Test
    public void refusingTheStoragePermissionSaysWhyItIsNeeded() throws Exception {
        write("Holiday.2019.mp4", new byte[3000]);

        // The false argument launches without the storage permission, so the file written above
        // must not show.
        assertScreen("My videos\n[Local]\n  Subloader needs the storage permission to find your videos"
                + " and save their subtitles\n", Device.launch(storage, false).get());
    }

    @Test
    public void swipingTheListDownFindsNewVideos() throws Exception {
        write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();
        // Written after the first load, so only the refresh below can bring it into the list.
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);

        SwipeRefreshLayout swipe = Device.page(videos, 0).findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();

        assertScreen("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n"
                + "  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", videos);
    }

    @Test
    public void theListLoadsAgainWhenItsViewIsMadeAgain() throws Exception {
        FragmentActivity videos = start().get();
        // Written after launch, so it appears only if rebuilding the view loads the storage again.
        write("Holiday.2019.mp4", new byte[3000]);

        // as when the list comes back from the back stack: its view is destroyed and made again
        FragmentManager fragments = videos.getSupportFragmentManager();
        // The manager's first fragment is taken as the local list.
        Fragment local = fragments.getFragments().get(0);
        fragments.beginTransaction().detach(local).commitNow();
        // Detach then attach destroys the fragment's view and creates it again while keeping the
        // fragment itself.
        fragments.beginTransaction().attach(local).commitNow();

        assertScreen("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n", videos);
    }
}
