package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.LocalVideoRepo;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.stubs.Device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts as a fresh install: the app's singletons outlive Robolectric's application,
 * so they are cleared here, and the device's external storage is a new empty folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The movie of the catalogue whose hash and size the stand-in of the subtitle sites knows. */
    protected static final String HASHED_MOVIE = "The.Movie.2010.720p.BluRay.x264.mkv";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File storage;

    @Before
    public void freshInstall() throws IOException {
        ReflectionHelpers.setStaticField(UserPrefs.class, "INSTANCE", null);
        LocalVideoRepo.getInstance().clearMemory();
        NetworkVideoRepo.getInstance().clearMemory();
        Utils.setIsPremiumSubscription(false);
        Utils.setSubscriptionDetails1m(null);
        Utils.setSubscriptionDetails3m(null);
        Utils.disposeIabHelperInstance();
        storage = temp.newFolder("storage");
    }

    protected ActivityController<FragmentActivity> start() throws Exception {
        return Device.launch(storage);
    }

    /** Taps the toolbar's menu item. */
    protected static void clickMenu(FragmentActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Device.idle();
    }

    protected static FragmentActivity openSettings(FragmentActivity videos) throws Exception {
        clickMenu(videos, R.id.action_settings);
        return Device.follow(videos).get();
    }

    /** Goes back from the settings to the videos, which take the settings' result. */
    protected static void leave(FragmentActivity settings, FragmentActivity videos) throws Exception {
        settings.onBackPressed();
        Device.returnResult(settings, videos);
        Device.waitUntilLoaded(videos);
    }

    /** The titles of the settings' rows in the container, a line each. */
    protected static String settingsRows(FragmentActivity settings, int containerId) {
        ViewGroup rows = settings.findViewById(containerId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(Device.text(rows.getChildAt(i), R.id.row_settings_video_folder_title)).append('\n');
        }
        return text.toString();
    }

    /** The row of the tab's video list, once the list shows it. */
    protected static View videoRow(FragmentActivity videos, int tab, int row) throws InterruptedException {
        View[] found = new View[1];
        Device.waitUntil(() -> {
            View page = Device.page(videos, tab);
            found[0] = page == null ? null : ((RecyclerView) page.findViewById(R.id.recycler_view)).getChildAt(row);
            return found[0] != null;
        });
        return found[0];
    }

    /** What is shown, once the work in the background has brought it to the expected text. */
    protected static void assertSoon(String expected, Supplier<String> shown) throws InterruptedException {
        try {
            Device.waitUntil(() -> expected.equals(shown.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, shown.get());
        }
    }

    protected static void assertScreen(String expected, FragmentActivity videos) throws InterruptedException {
        assertSoon(expected, () -> Device.screen(videos));
    }

    /** Long-presses a video row of the tab and picks the action of its sheet. */
    protected static void actionSheet(FragmentActivity videos, int tab, int row, int action) throws InterruptedException {
        videoRow(videos, tab, row).performLongClick();
        Device.idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        Device.idle();
    }

    /** The dialog on top, when it is an alert dialog that shows. */
    protected static AlertDialog shownAlert() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a file under the external storage, its folders included. */
    protected File write(String path, byte[] content) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** The hashed movie of the catalogue: 200000 bytes of a fixed pattern. */
    protected File writeHashedMovie(String folder) throws IOException {
        byte[] content = new byte[200_000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        return write(folder + "/" + HASHED_MOVIE, content);
    }
}
