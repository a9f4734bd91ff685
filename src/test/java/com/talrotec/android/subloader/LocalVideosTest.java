package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.stubs.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the local videos tab. */
public class LocalVideosTest extends AppTestBase {

    @Test
    public void listsTheVideosOfTheStorageSortedWithTheirSubtitleBadgeAndHonoursNoSubOnly() throws Exception {
        writeHashedMovie("Movies");
        write("Movies/sub/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        write("Movies/sub/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        write("Some.Show.S01E02.HDTV.x264.MP4", new byte[2048]);
        write("DCIM/Camera/clip.mp4", new byte[100]);
        write("Movies/notes.txt", "not a video".getBytes());

        assertScreen("My videos\n[Local]\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | sub | SRT\n"
                        + "  Some.Show.S01E02.HDTV.x264.MP4 | 2 KB | storage\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies\n", start().get());

        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).setNoSubOnly(true);
        assertScreen("My videos\n[Local]\n"
                        + "  Some.Show.S01E02.HDTV.x264.MP4 | 2 KB | storage\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies\n", start().get());
    }
}
