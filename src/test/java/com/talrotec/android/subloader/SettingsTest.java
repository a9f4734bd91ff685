/*
 * Covers the settings screen's video folders, subtitle languages and no-sub-only switch, each
 * checked both in the settings views and in what UserPrefs or the videos list show afterwards.
 * Files are written into the test storage; openSettings and leave move between the videos screen
 * and settings, and assertScreen reads the videos list after returning. The languages test
 * compares flag images by the drawable resource each ImageView was created from, not by their
 * pixels.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.stubs.Device;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings: video folders, subtitle languages and "no-sub only". */
public class SettingsTest extends AppTestBase {

    @Test
    public void aFolderPickedInSettingsIsTheOneScanned() throws Exception {
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();
        FragmentActivity settings = openSettings(videos);
        // Before any folder is chosen, the storage root appears as a folder row.
        assertTrue(settingsRows(settings, R.id.settings_video_folders_selected).contains(storage.getPath() + "\n"));

        settings.findViewById(R.id.settings_video_folders_add).performClick();
        // The add button starts the file picker for a result in directory mode; the test never
        // runs the picker and answers it through receiveResult instead.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        // the picker hands back the chosen folder as a file URI
        File movies = new File(storage, "Movies");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movies)));
        // The chosen folder is added after the rows already shown.
        assertTrue(settingsRows(settings, R.id.settings_video_folders_selected).endsWith(movies.getPath() + "\n"));
        leave(settings, videos);
        // Only Movies is scanned now, so Holiday.2019.mp4 at the storage root drops out.
        assertScreen("My videos\n[Local]\n  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", videos);

        settings = openSettings(videos);
        // Reopened, only Movies is listed: the storage root row showed only while no folder was
        // saved.
        assertEquals(movies.getPath() + "\n", settingsRows(settings, R.id.settings_video_folders_selected));
        ViewGroup rows = settings.findViewById(R.id.settings_video_folders_selected);
        rows.getChildAt(0).findViewById(R.id.row_settings_video_folder_remove).performClick();
        // Removing the one saved folder leaves no rows at all.
        assertEquals("", settingsRows(settings, R.id.settings_video_folders_selected));
        leave(settings, videos);
        // with no folder left, the storage roots are scanned again
        assertScreen("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n"
                + "  Other.Film.2015.HDTV.x264.avi | 2 KB | Movies\n", videos);
    }

    @Test
    public void theLanguagesDialogOffersEveryLanguageAndStoresTheCheckedOnes() throws Exception {
        FragmentActivity settings = openSettings(start().get());

        // This dialog is the platform AlertDialog, not the support one, so it is fetched with
        // ShadowDialog rather than shownAlert.
        settings.findViewById(R.id.settings_languages).performClick();
        Device.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The list of language rows is the grandparent of the first flag view found.
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.lang_flag).getParent().getParent();
        JSONObject languages = new JSONObject(Utils.getStringFromAsset("language_mapping.json"));
        // One row for each entry of language_mapping.json.
        assertEquals(languages.length(), rows.getChildCount());
        View french = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each checkbox's tag holds its ISO code, which keys the JSON entry whose "full" name
            // must be the row's title.
            String iso = (String) row.findViewById(R.id.lang_checkbox).getTag();
            assertEquals(languages.getJSONObject(iso).getString("full"), Device.text(row, R.id.lang_title).toString());
            assertEquals(flag(iso), createdFrom(row.findViewById(R.id.lang_flag)));
            // At first only English is checked.
            assertEquals(iso.equals("en"), ((CheckBox) row.findViewById(R.id.lang_checkbox)).isChecked());
            if (iso.equals("fr")) {
                french = row;
            }
        }

        // Clicking the row, not the checkbox, checks French; the positive button then stores the
        // choice.
        french.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // Stored in list order, English first, so the settings flags follow the same order.
        assertEquals(Arrays.asList("en", "fr"), Arrays.asList(UserPrefs.getInstance(settings).getLangIsos()));
        ViewGroup flags = settings.findViewById(R.id.settings_languages_selected_container);
        assertEquals(2, flags.getChildCount());
        assertEquals(flag("en"), createdFrom(flags.getChildAt(0)));
        assertEquals(flag("fr"), createdFrom(flags.getChildAt(1)));
    }

    /**
     * getIdentifier returns 0 when no drawable named "ic_flag_" plus the ISO code exists.
     */
    private static int flag(String iso) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("ic_flag_" + iso, "drawable", RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Robolectric's shadow records the resource id a drawable was created from, which lets flags
     * be compared without their bitmaps.
     */
    private static int createdFrom(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theNoSubOnlyRowTogglesTheSwitchAndTheMainList() throws Exception {
        write("Movies/Other.Film.2015.HDTV.x264.avi", new byte[3000]);
        write("Movies/Other.Film.2015.HDTV.x264.srt", "1\n".getBytes());
        write("Holiday.2019.mp4", new byte[3000]);
        FragmentActivity videos = start().get();
        FragmentActivity settings = openSettings(videos);

        // One click on the row leaves the switch on and the preference stored.
        settings.findViewById(R.id.settings_preferences).performClick();

        assertTrue(((SwitchCompat) settings.findViewById(R.id.settings_no_sub_only)).isChecked());
        assertTrue(UserPrefs.getInstance(settings).getNoSubOnly());
        leave(settings, videos);
        // Other.Film has an srt beside it and is hidden; Holiday has none and stays.
        assertScreen("My videos\n[Local]\n  Holiday.2019.mp4 | 2 KB | storage\n", videos);
    }
}
