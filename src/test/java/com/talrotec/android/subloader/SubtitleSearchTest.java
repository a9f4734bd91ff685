/*
 * Opens a video's subtitle screen and checks its two tabs, OpenSubtitles on page 0 and Subscene on
 * page 1, against the subtitle sites from SitesTestBase. writeHashedMovie writes the movie the
 * sites match by hash. The tests cover the order of hash and name matches across chosen languages,
 * the error and empty states of both tabs, and the adapter notifications a refresh sends.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.stubs.Device;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The subtitle list of a video, one tab per subtitle site. */
public class SubtitleSearchTest extends SitesTestBase {

    @Test
    public void listsHashMatchesFirstThenNameMatchesInTheChosenLanguages() throws Exception {
        writeHashedMovie("Movies");
        // Stored before the start, so both languages are searched and each hash match comes once
        // per language.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).setLangIsos(Arrays.asList("en", "fr"));
        FragmentActivity subtitles = openSubtitles(start().get(), 0);

        // The toolbar's subtitle names the video file.
        assertEquals("The.Movie.2010.720p.BluRay.x264.mkv",
                ((Toolbar) subtitles.findViewById(R.id.toolbar)).getSubtitle());
        // OpenSubtitles: the two hash matches, then the name matches, synced ones first
        assertSoon("English | The Movie | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "French | The Movie | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "English | The Movie | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "French | The Movie | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "English | The Movie | The.Movie.2010.720p.BluRay.x264 | HI | synced\n"
                        + "English | The Movie | The.Movie.2010.1080p.WEB-DL.x264\n",
                () -> subtitleRows(subtitles, 0));
        // Subscene: the releases of the video's name, the release as title
        assertEquals("English | The.Movie.2010.720p.BluRay.x264 | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "French | The.Movie.2010.720p.BluRay.x264 | The.Movie.2010.720p.BluRay.x264 | synced\n"
                        + "English | The.Movie.2010.720p.BluRay.x264 | The.Movie.2010.720p.BluRay.x264 | HI | synced\n",
                subtitleRows(subtitles, 1));
        // The Subscene row's language view carries the English flag drawable.
        View firstRow = Device.rows((RecyclerView) Device.page(subtitles, 1).findViewById(R.id.recycler_view)).get(0);
        assertEquals(R.drawable.ic_flag_en,
                shadowOf(((ImageView) firstRow.findViewById(R.id.subtitle_lang)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsTheErrorStateWhenTheSitesCantBeReached() throws Exception {
        writeHashedMovie("Movies");
        FragmentActivity videos = start().get();
        // Set after the videos screen has started, so only the subtitle search meets a port
        // nothing listens on.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        FragmentActivity subtitles = openSubtitles(videos, 0);

        // Both tabs show the error text and hide their lists.
        for (int page = 0; page < 2; page++) {
            View error = Device.page(subtitles, page).findViewById(R.id.error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("Something went wrong", Device.text(Device.page(subtitles, page), R.id.error).toString());
            assertEquals(View.GONE, Device.page(subtitles, page).findViewById(R.id.swipe_refresh).getVisibility());
        }
    }

    @Test
    public void showsTheEmptyStateWhenNothingMatches() throws Exception {
        // A video the sites have nothing for, by hash or by name.
        write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity subtitles = openSubtitles(start().get(), 0);

        for (int page = 0; page < 2; page++) {
            assertEquals(View.VISIBLE, Device.page(subtitles, page).findViewById(R.id.empty).getVisibility());
            assertEquals("", subtitleRows(subtitles, page));
        }
    }

    @Test
    public void aRefreshTellsTheListThatTheNameMatchesAreInsertedAfterTheHashMatches() throws Exception {
        writeHashedMovie("Movies");
        FragmentActivity subtitles = openSubtitles(start().get(), 0);
        RecyclerView list = Device.page(subtitles, 0).findViewById(R.id.recycler_view);
        // With only English chosen there are 4 rows: 1 hash match and 3 name matches.
        Device.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        StringBuilder told = new StringBuilder();
        // Registered after the first load, so only the refresh's notifications are recorded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told.append("all\n");
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                told.append("changed ").append(start).append('+').append(count).append('\n');
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told.append("inserted ").append(start).append('+').append(count).append('\n');
            }
        });

        SwipeRefreshLayout swipe = Device.page(subtitles, 0).findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();

        // The refresh reports one full change as the hash match arrives, then the 3 name matches
        // inserted from position 1, right after it.
        assertSoon("all\ninserted 1+3\n", told::toString);
    }
}
