package com.talrotec.android.subloader;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrotec.android.subloader.stubs.Device;
import com.talrotec.android.subloader.stubs.SubtitleSites;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;

/** Tests that reach the subtitle sites: the stand-in runs for the whole test run. */
public abstract class SitesTestBase extends AppTestBase {

    /** The English subtitle of the hashed movie, as the catalogue holds it. */
    protected static final String THE_MOVIE_EN = "1\n00:00:01,000 --> 00:00:03,000\nWhere were you last night?\n\n"
            + "2\n00:00:04,000 --> 00:00:06,000\nAt the movies, of course.\n";

    private static SubtitleSites sites;

    @Before
    public void pointAtTheSites() throws IOException {
        if (sites == null) {
            sites = SubtitleSites.start();
        }
        sites.useAsProxy();
    }

    /** A port of this machine that nothing listens on. */
    protected static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Taps the video row and follows to its subtitle list, loaded. */
    protected static FragmentActivity openSubtitles(FragmentActivity videos, int row) throws Exception {
        videoRow(videos, 0, row).performClick();
        FragmentActivity subtitles = Device.follow(videos).get();
        Device.waitUntilLoaded(subtitles);
        return subtitles;
    }

    /** Taps the first row of the OpenSubtitles tab and waits until the download closes the screen. */
    protected static void downloadFirstRow(FragmentActivity subtitles) throws Exception {
        ((RecyclerView) Device.page(subtitles, 0).findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Device.waitUntil(subtitles::isFinishing);
    }

    /** The rows of a subtitle tab: language | title | release, then the HI and synced marks shown. */
    protected static String subtitleRows(FragmentActivity subtitles, int page) {
        StringBuilder rows = new StringBuilder();
        for (View row : Device.rows((RecyclerView) Device.page(subtitles, page).findViewById(R.id.recycler_view))) {
            rows.append(row.findViewById(R.id.subtitle_lang).getContentDescription())
                    .append(" | ").append(Device.text(row, R.id.subtitle_title))
                    .append(" | ").append(Device.text(row, R.id.subtitle_release_name));
            if (row.findViewById(R.id.subtitle_hi).getVisibility() == View.VISIBLE) {
                rows.append(" | HI");
            }
            if (row.findViewById(R.id.subtitle_is_synced).getVisibility() == View.VISIBLE) {
                rows.append(" | synced");
            }
            rows.append('\n');
        }
        return rows.toString();
    }
}
