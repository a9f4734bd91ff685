package com.talrotec.android.subloader;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.LocalVideoRepo;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.stubs.Device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
