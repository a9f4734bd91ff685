/*
 * Reads and writes the app's settings in the default SharedPreferences: chosen language codes,
 * video folders, a no-sub-only flag, saved network shares and a counter that paces the rate
 * dialog. Lists are stored as single strings: languages joined with a long separator token,
 * folders with ";", and shares as JSON array text. Each add or remove reads the whole value,
 * changes it and writes it back with apply. One instance, built from the first Context passed to
 * getInstance, is shared by all callers.
 */
package com.talrotec.android.subloader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrotec.android.subloader.data.videos.NetworkShare;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for {@link SharedPreferences}.
 */
@SuppressWarnings("SameParameterValue")
public class UserPrefs {

    /**
     * split and join must use the same constant for each key, or stored values will not read back
     * as written.
     */
    private static final String LANGS_SEPARATOR = "OV=I=XseparatorX=I=VO";
    private static final String VIDEO_FOLDER_SEPARATOR = ";";
    private static final String PREF_KEY_LANGS = "pref_langs";
    private static final String PREF_KEY_FOLDERS = "pref_folders";
    private static final String PREF_KEY_NO_SUB_ONLY = "pref_no_sub_only";
    private static final String PREF_KEY_NETWORK_SHARES = "network_shares";
    private static final String PREF_KEY_RATE_DIALOG_COUNTER = "rate_dialog";
    /**
     * The rate dialog is offered on every third counted call; see shouldShowRateDialog.
     */
    private static final int RATE_DIALOG_COUNTER_MODULO = 3;

    /**
     * Built by the first getInstance call; later calls ignore their Context argument.
     */
    private static UserPrefs INSTANCE = null;

    private final SharedPreferences sharedPreferences;
    private final Context appContext;

    private UserPrefs(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The application context is kept instead of the passed one, so the shared instance does
        // not hold on to an Activity.
        appContext = context.getApplicationContext();
    }

    public static UserPrefs getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UserPrefs(context);
        }
        return INSTANCE;
    }

    /**
     * With no stored value, falls back to the device locale's language if LanguageMapping knows
     * it, else "en". A stored empty string, which setLangIsos writes for an empty list, splits to
     * an empty array rather than the default.
     */
    public String[] getLangIsos() {
        String langCSV = sharedPreferences.getString(PREF_KEY_LANGS, null);
        if (langCSV != null) {
            return TextUtils.split(langCSV, LANGS_SEPARATOR);
        }
        String defaultLang = Locale.getDefault().getLanguage();
        if (!LanguageMapping.getInstance().isIsoLangKnown(defaultLang)) {
            defaultLang = Locale.ENGLISH.getLanguage();
        }
        return new String[] {defaultLang};
    }

    public List<Uri> getSelectedVideoFolderUris() {
        String folderCSV = sharedPreferences.getString(PREF_KEY_FOLDERS, null);
        // setting up defaults
        List<Uri> folderUriList;
        // A missing value and an empty one both select the defaults; removeSelectedVideoFolderUri
        // leaves an empty value after the last folder is removed.
        if (TextUtils.isEmpty(folderCSV)) {
            // Each returned directory has the app-specific suffix stripped, so
            // /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0, the
            // root of that volume.
            File[] fAr = ContextCompat.getExternalFilesDirs(appContext, null);
            folderUriList = new ArrayList<>(fAr.length);
            String pkgName = appContext.getPackageName();
            for (File f: fAr) {
                // getExternalFilesDirs gives null entries for storage that is not available, so
                // those are skipped.
                if (f != null) {
                    // Android/data/<package>/files suffix removed from path
                    folderUriList.add(Uri.fromFile(new File(f.getPath().replace("/Android/data/" + pkgName + "/files", ""))));
                }
            }

            // If the derived list lacks the primary external storage root, that root is appended
            // and the mismatch is logged to Firebase Analytics with both values.
            File externalStorageDir = Environment.getExternalStorageDirectory();
            Uri externalStorageDirUri = Uri.fromFile(externalStorageDir);
            boolean contains = false;
            for (Uri dirUri : folderUriList) {
                if (dirUri.equals(externalStorageDirUri)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                Bundle bundle = new Bundle();
                bundle.putString("folderUris", Arrays.toString(folderUriList.toArray()));
                bundle.putString("externalStorageDir", externalStorageDirUri.toString());
                FirebaseAnalytics.getInstance(appContext).logEvent("GET_EXTERNAL_DIRS_WTF", bundle);

                folderUriList.add(externalStorageDirUri);
            }
        } else {
            // Each stored path becomes a file URI, in stored order.
            String[] fAr = TextUtils.split(folderCSV, VIDEO_FOLDER_SEPARATOR);
            folderUriList = new ArrayList<>(fAr.length);
            for (String f: fAr) {
                folderUriList.add(Uri.fromFile(new File(f)));
            }
        }
        return folderUriList;
    }

    /**
     * Appends the URI's path without checking for an existing copy; if nothing is stored yet, the
     * path alone becomes the value. A stored empty string splits to no entries, so the result is
     * again just the new path.
     */
    public void addSelectedVideoFolderUri(Uri folderUri) {
        String folderCSV = sharedPreferences.getString(PREF_KEY_FOLDERS, null);
        String value;
        if (folderCSV != null) {
            List<String> folders = new ArrayList<>(Arrays.asList(TextUtils.split(folderCSV, VIDEO_FOLDER_SEPARATOR)));
            folders.add(folderUri.getPath());
            value = TextUtils.join(VIDEO_FOLDER_SEPARATOR, folders);
        } else {
            value = folderUri.getPath();
        }
        sharedPreferences.edit().putString(PREF_KEY_FOLDERS, value).apply();
    }

    /**
     * Removes only the first stored path equal to the URI's path. Nothing is written when the
     * stored value is missing or empty.
     */
    public void removeSelectedVideoFolderUri(Uri folderUri) {
        String folderCSV = sharedPreferences.getString(PREF_KEY_FOLDERS, null);
        if (!TextUtils.isEmpty(folderCSV)) {
            List<String> folders = new ArrayList<>(Arrays.asList(TextUtils.split(folderCSV, VIDEO_FOLDER_SEPARATOR)));
            folders.remove(folderUri.getPath());
            String value = TextUtils.join(VIDEO_FOLDER_SEPARATOR, folders);
            sharedPreferences.edit().putString(PREF_KEY_FOLDERS, value).apply();
        }
    }

    /**
     * Replaces the whole stored list, keeping its order for getLangIsos to read back.
     */
    public void setLangIsos(List<String> langList) {
        sharedPreferences.edit().putString(PREF_KEY_LANGS, TextUtils.join(LANGS_SEPARATOR, langList)).apply();
    }

    public boolean getNoSubOnly() {
        return sharedPreferences.getBoolean(PREF_KEY_NO_SUB_ONLY, false);
    }

    public void setNoSubOnly(boolean noSubOnly) {
        sharedPreferences.edit().putBoolean(PREF_KEY_NO_SUB_ONLY, noSubOnly).apply();
    }

    /**
     * Decodes each array element with NetworkShare.fromJsonObject; optJSONObject gives null for an
     * element that is not an object, and that null is passed on as is.
     */
    public List<NetworkShare> getSelectedNetworkShares() {
        JSONArray jsonArray = getNetworkSharesJsonArray();
        List<NetworkShare> networkShareList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            networkShareList.add(NetworkShare.fromJsonObject(jsonObject));
        }
        return networkShareList;
    }

    /**
     * Appends without a duplicate check and rewrites the whole array.
     */
    public void addNetworkShare(NetworkShare networkShare) {
        JSONArray jsonArray = getNetworkSharesJsonArray();
        JSONObject jsonObject = networkShare.toJSONObject();
        jsonArray.put(jsonObject);
        sharedPreferences.edit().putString(PREF_KEY_NETWORK_SHARES, jsonArray.toString()).apply();
    }

    /**
     * Rebuilds the array, keeping every element whose decoded share is not equal to the given one,
     * so all equal copies are dropped.
     */
    public void removeNetworkShare(NetworkShare networkShare) {
        JSONArray networkSharesJsonArray = getNetworkSharesJsonArray();
        JSONArray newJsonArray = new JSONArray();
        for (int i = 0, len = networkSharesJsonArray.length(); i < len; i++) {
            JSONObject jsonObject = networkSharesJsonArray.optJSONObject(i);
            NetworkShare otherNetworkShare = NetworkShare.fromJsonObject(jsonObject);
            if (!otherNetworkShare.equals(networkShare)) {
                newJsonArray.put(jsonObject);
            }
        }
        sharedPreferences.edit().putString(PREF_KEY_NETWORK_SHARES, newJsonArray.toString()).apply();
    }

    /**
     * With nothing stored, the default "[]" yields an empty array. Stored text that is not a JSON
     * array throws an unchecked RuntimeException.
     */
    private JSONArray getNetworkSharesJsonArray() {
        String networkSharesJson = sharedPreferences.getString(PREF_KEY_NETWORK_SHARES, "[]");
        try {
            return new JSONArray(networkSharesJson);
        } catch (JSONException e) {
            throw new RuntimeException("Error while deserializing NetworkShare JSON Array");
        }
    }

    /**
     * Each call increments and saves the counter before testing it, so from 0 the calls return
     * false, false, true, then true again on the sixth. A value of -1 marks the dialog as off and
     * is never changed here.
     */
    public boolean shouldShowRateDialog() {
        int rateDialogCounter = sharedPreferences.getInt(PREF_KEY_RATE_DIALOG_COUNTER, 0);
        if (rateDialogCounter == -1) { // rate dialog is disabled
            return false;
        }
        rateDialogCounter++;
        sharedPreferences.edit().putInt(PREF_KEY_RATE_DIALOG_COUNTER, rateDialogCounter).apply();
        return (rateDialogCounter % RATE_DIALOG_COUNTER_MODULO) == 0;
    }

    public void stopRateDialog() {
        // -1 is the sentinel that shouldShowRateDialog checks first, so the counter stops
        // advancing.
        sharedPreferences.edit().putInt(PREF_KEY_RATE_DIALOG_COUNTER, -1).apply();
    }
}
