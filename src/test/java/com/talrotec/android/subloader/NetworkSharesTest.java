/*
 * Drives the network videos tab and the settings' network shares against the Samba server run by
 * SambaShare, with the subtitle sites prepared by SitesTestBase. Before each test the share
 * "videos" is emptied and its host is kept in host. Tests then either save a share straight into
 * UserPrefs and start the app, or add shares through the settings dialog with addShare. Files
 * written with SambaShare.write are what the app lists, downloads into and deletes from, so
 * assertions check the folder on disk as well as the screen.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.NetworkShare;
import com.talrotec.android.subloader.stubs.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The network videos tab, their actions, downloads and the settings' shares, against Samba. */
public class NetworkSharesTest extends SitesTestBase {

    private String host;

    /**
     * SambaShare.clear starts the server on its first call and then empties the share, so no test
     * sees files left by an earlier one.
     */
    @Before
    public void emptyShare() throws Exception {
        SambaShare.clear();
        host = SambaShare.host();
    }

    /** A share saved before this start; the storage permission was allowed then too. */
    private FragmentActivity startWithSavedShare() throws Exception {
        // Path "videos" is the share the server serves; null user and password save it as a guest
        // share.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).addNetworkShare(new NetworkShare(host, "videos", null, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start().get();
    }

    @Test
    public void theNetworkTabListsTheSharesVideosRecursively() throws Exception {
        // Sizes are shown in whole KB, cut down rather than rounded: 200000 / 1024 ≈ 195.3 gives
        // "195 KB", and 3000 / 1024 ≈ 2.93 gives "2 KB".
        SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.mkv", new byte[200_000]);
        // Having the same base name as the mkv is what gives that row its SRT mark.
        SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.srt", "1\n".getBytes());
        SambaShare.write("Shows/Season 1/Some.Show.S01E02.HDTV.x264.avi", new byte[3000]);
        // A non-video file at the share's root, which must not be listed.
        SambaShare.write("notes.txt", "not a video".getBytes());

        FragmentActivity videos = startWithSavedShare();

        // With a network share saved, the tab strip is shown; with only the local tab it is gone.
        assertEquals(View.VISIBLE, videos.findViewById(R.id.tab_layout).getVisibility());
        // Rows are "name | size | parent folder", ordered by name, and the folder is only the
        // direct parent, so "Season 1" shows that the listing reached two folders down.
        assertScreen("My videos\n[Local]\n  No videos found\n[Network]\n"
                        + "  Some.Show.S01E02.HDTV.x264.avi | 2 KB | Season 1\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies | SRT\n", videos);
    }

    @Test
    public void aShareThatFailsIsSkippedAndTheOthersStillList() throws Exception {
        // Saved before the reachable share, so its failure comes first and must not stop "videos"
        // from being listed.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).addNetworkShare(new NetworkShare(host, "nosuchshare", null, null));
        SambaShare.write("Other.Film.2015.HDTV.x264.avi", new byte[3000]);

        // A file at the share's root shows the share's own name, "videos", as its folder.
        assertScreen("My videos\n[Local]\n  No videos found\n[Network]\n"
                + "  Other.Film.2015.HDTV.x264.avi | 2 KB | videos\n", startWithSavedShare());
    }

    /**
     * Fills and submits the add-share dialog, then returns once the connection test has ended; the
     * caller checks whether it ended in a toast with the dialog still open or in a saved row.
     */
    private static void addShare(FragmentActivity settings, String host, String path, String user, String password)
            throws Exception {
        settings.findViewById(R.id.settings_network_shares_add).performClick();
        // Lets the click's dialog appear before shownAlert reads it.
        Device.idle();
        AlertDialog dialog = shownAlert();
        ((EditText) dialog.findViewById(R.id.add_network_share_host_edit_text)).setText(host);
        ((EditText) dialog.findViewById(R.id.add_network_share_path_edit_text)).setText(path);
        ((EditText) dialog.findViewById(R.id.add_network_share_username_edit_text)).setText(user);
        ((EditText) dialog.findViewById(R.id.add_network_share_password_edit_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View testing = dialog.findViewById(R.id.add_network_share_testing_progress);
        // The progress view is looked up once after the click and polled until it is no longer
        // visible, so assertions after addShare see the finished test's outcome.
        Device.waitUntil(() -> testing.getVisibility() != View.VISIBLE);
    }

    @Test
    public void settingsTestAShareBeforeSavingItAndTheMainScreenFollows() throws Exception {
        SambaShare.write("Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        FragmentActivity videos = start().get();
        Utils.setIsPremiumSubscription(true);
        FragmentActivity settings = openSettings(videos);

        // An unknown share on a reachable host: the error is toasted, the dialog stays open and
        // nothing is saved.
        addShare(settings, host, "nosuchshare", "", "");
        assertEquals("This share can't be reached", ShadowToast.getTextOfLatestToast());
        assertTrue(shownAlert().isShowing());
        assertEquals("", settingsRows(settings, R.id.settings_network_shares_selected));

        // A reachable guest share closes the dialog.
        addShare(settings, host, "videos", "", "");
        assertEquals(null, shownAlert());
        // The same folder with a user and password counts as a second share, not a duplicate; its
        // row shows the user with the password masked.
        addShare(settings, host, "videos", "subloader", "subloader");
        assertEquals(host + "/videos\nsubloader:*********@" + host + "/videos\n", settingsRows(settings, R.id.settings_network_shares_selected));
        assertEquals(2, UserPrefs.getInstance(settings).getSelectedNetworkShares().size());

        // Back on the videos screen each share is listed on its own, so the one file appears
        // twice.
        leave(settings, videos);
        // one row a saved share: both reach the same folder
        assertScreen("My videos\n[Local]\n  No videos found\n[Network]\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | videos\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | videos\n", videos);

        settings = openSettings(videos);
        ViewGroup rows = settings.findViewById(R.id.settings_network_shares_selected);
        // Row 1 is removed before row 0; removing row 0 first would shift the other row to index 0
        // and leave getChildAt(1) empty.
        rows.getChildAt(1).findViewById(R.id.row_settings_video_folder_remove).performClick();
        rows.getChildAt(0).findViewById(R.id.row_settings_video_folder_remove).performClick();
        assertEquals("", settingsRows(settings, R.id.settings_network_shares_selected));
        leave(settings, videos);
        // With no share left, the tab strip hides again and the Network section is gone.
        assertEquals(View.GONE, videos.findViewById(R.id.tab_layout).getVisibility());
        assertScreen("My videos\n[Local]\n  No videos found\n", videos);
    }

    @Test
    public void downloadsIntoTheShareAndDeletesFromIt() throws Exception {
        File movie = SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.mkv", new byte[200_000]);
        // The subtitle is expected beside the video, with the video's base name and an .srt
        // extension.
        File srt = new File(movie.getParentFile(), "The.Movie.2010.720p.BluRay.x264.srt");
        FragmentActivity videos = startWithSavedShare();
        // Page 1 is the network tab; row 0 is its only video.
        videoRow(videos, 1, 0).performClick();
        FragmentActivity subtitles = Device.follow(videos).get();
        Device.waitUntilLoaded(subtitles);
        // The English subtitle is written into the share itself, next to the video.
        downloadFirstRow(subtitles);
        assertEquals(THE_MOVIE_EN, read(srt));
        // Hands the subtitle screen's result back to the videos screen and waits for it to reload.
        Device.returnResult(subtitles, videos);
        Device.waitUntilLoaded(videos);

        // Deleting subtitles removes only the srt; the video must stay until it is deleted
        // separately.
        actionSheet(videos, 1, 0, R.id.delete_subtitles);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> !srt.exists());
        assertTrue(movie.exists());
        actionSheet(videos, 1, 0, R.id.delete_video);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil(() -> !movie.exists());
        // The file being gone is not enough: this waits for the network page's empty view, so the
        // list has refreshed before the screen is read.
        Device.waitUntil(() -> Device.page(videos, 1).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertScreen("My videos\n[Local]\n  No videos found\n[Network]\n  No videos found\n", videos);
    }
}
