package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 6 and 7 on SMB shares, against Samba. */
public class NetworkSharesTest extends SitesTestBase {

    private String host;

    @Before
    public void emptyShare() throws Exception {
        SambaShare.clear();
        host = SambaShare.host();
    }

    /** A share saved before this start; the storage permission was allowed then too. */
    private FragmentActivity startWithSavedShare() throws Exception {
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).addNetworkShare(new NetworkShare(host, "videos", null, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start().get();
    }

    @Test
    public void theNetworkTabListsTheSharesVideosRecursively() throws Exception {
        SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.mkv", new byte[200_000]);
        SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.srt", "1\n".getBytes());
        SambaShare.write("Shows/Season 1/Some.Show.S01E02.HDTV.x264.avi", new byte[3000]);
        SambaShare.write("notes.txt", "not a video".getBytes());

        FragmentActivity videos = startWithSavedShare();

        assertEquals(View.VISIBLE, videos.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("My videos\n[Local]\n  No videos found\n[Network]\n"
                        + "  Some.Show.S01E02.HDTV.x264.avi | 2 KB | Season 1\n"
                        + "  The.Movie.2010.720p.BluRay.x264.mkv | 195 KB | Movies | SRT\n",
                Device.screen(videos));
    }

    private static void addShare(FragmentActivity settings, String host, String path, String user, String password)
            throws Exception {
        settings.findViewById(R.id.settings_network_shares_add).performClick();
        Device.idle();
        AlertDialog dialog = shownAlert();
        ((EditText) dialog.findViewById(R.id.add_network_share_host_edit_text)).setText(host);
        ((EditText) dialog.findViewById(R.id.add_network_share_path_edit_text)).setText(path);
        ((EditText) dialog.findViewById(R.id.add_network_share_username_edit_text)).setText(user);
        ((EditText) dialog.findViewById(R.id.add_network_share_password_edit_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View testing = dialog.findViewById(R.id.add_network_share_testing_progress);
        Device.waitUntil(() -> testing.getVisibility() != View.VISIBLE);
    }

    private static String shareRows(FragmentActivity settings) {
        ViewGroup rows = settings.findViewById(R.id.settings_network_shares_selected);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(Device.text(rows.getChildAt(i), R.id.row_settings_video_folder_title)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void settingsTestAShareBeforeSavingItAndTheMainScreenFollows() throws Exception {
        SambaShare.write("Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        FragmentActivity videos = start().get();
        Utils.setIsPremiumSubscription(true);
        clickMenu(videos, R.id.action_settings);
        FragmentActivity settings = Device.follow(videos).get();

        addShare(settings, host, "nosuchshare", "", "");
        assertEquals("This share can't be reached", ShadowToast.getTextOfLatestToast());
        assertTrue(shownAlert().isShowing());
        assertEquals("", shareRows(settings));

        addShare(settings, host, "videos", "", "");
        assertEquals(null, shownAlert());
        addShare(settings, host, "videos", "subloader", "subloader");
        assertEquals(host + "/videos\nsubloader:*********@" + host + "/videos\n", shareRows(settings));
        assertEquals(2, UserPrefs.getInstance(settings).getSelectedNetworkShares().size());

        settings.onBackPressed();
        Device.returnResult(settings, videos);
        Device.waitUntilLoaded(videos);
        // one row a saved share: both reach the same folder
        assertEquals("My videos\n[Local]\n  No videos found\n[Network]\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | videos\n"
                        + "  Other.Film.2015.HDTV.x264.avi | 2 KB | videos\n",
                Device.screen(videos));

        clickMenu(videos, R.id.action_settings);
        settings = Device.follow(videos).get();
        ViewGroup rows = settings.findViewById(R.id.settings_network_shares_selected);
        rows.getChildAt(1).findViewById(R.id.row_settings_video_folder_remove).performClick();
        rows.getChildAt(0).findViewById(R.id.row_settings_video_folder_remove).performClick();
        assertEquals("", shareRows(settings));
        settings.onBackPressed();
        Device.returnResult(settings, videos);
        Device.waitUntilLoaded(videos);
        assertEquals(View.GONE, videos.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("My videos\n[Local]\n  No videos found\n", Device.screen(videos));
    }

    @Test
    public void downloadsIntoTheShareAndDeletesFromIt() throws Exception {
        File movie = SambaShare.write("Movies/The.Movie.2010.720p.BluRay.x264.mkv", new byte[200_000]);
        File srt = new File(movie.getParentFile(), "The.Movie.2010.720p.BluRay.x264.srt");
        FragmentActivity videos = startWithSavedShare();
        RecyclerView networkList = Device.page(videos, 1).findViewById(R.id.recycler_view);

        networkList.getChildAt(0).performClick();
        FragmentActivity subtitles = Device.follow(videos).get();
        Device.waitUntilLoaded(subtitles);
        ((RecyclerView) Device.page(subtitles, 0).findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Device.waitUntil(subtitles::isFinishing);
        assertEquals(THE_MOVIE_EN, read(srt));
        Device.returnResult(subtitles, videos);
        Device.waitUntilLoaded(videos);

        actionSheet(videos, R.id.delete_subtitles);
        Device.waitUntil(() -> !srt.exists());
        assertTrue(movie.exists());
        actionSheet(videos, R.id.delete_video);
        Device.waitUntil(() -> !movie.exists());
        Device.waitUntil(() -> Device.page(videos, 1).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("My videos\n[Local]\n  No videos found\n[Network]\n  No videos found\n", Device.screen(videos));
    }

    /** Long-presses the network tab's first video, picks the action and confirms it. */
    private static void actionSheet(FragmentActivity videos, int action) throws Exception {
        RecyclerView networkList = Device.page(videos, 1).findViewById(R.id.recycler_view);
        networkList.getChildAt(0).performLongClick();
        Device.idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        Device.idle();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
