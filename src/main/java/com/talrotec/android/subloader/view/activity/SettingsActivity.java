/*
 * Settings screen that lists and edits the stored video folders, network shares, subtitle
 * languages and the no-sub-only switch, each backed by the UserPrefs singleton. onCreate binds the
 * views and then fills each container from the stored values. Each add or remove path updates both
 * the on-screen row and UserPrefs, and most of them call setResult with one of the RESULT_* codes
 * so the launching activity can tell what changed. Folders come back from a file picker through
 * onActivityResult, and network shares are tested asynchronously in a dialog before they are
 * saved. Languages come back through the SelectLanguagesListener callback, and pending share tests
 * live in compositeSubscription, which onDestroy unsubscribes.
 */
package com.talrotec.android.subloader.view.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.NetworkShare;
import com.talrotec.android.subloader.data.videos.NetworkShareStatus;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.view.fragment.SelectLanguagesDialogFragment;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements SelectLanguagesListener so the language dialog fragment can hand its selection back
 * through onLanguagesSelected.
 */
public class SettingsActivity extends BaseActivity
        implements SelectLanguagesDialogFragment.SelectLanguagesListener {

    /**
     * Result codes passed to setResult. Activity keeps only the last value set, so if folders and
     * then a share change in one visit, the caller receives 5, not 3.
     */
    public static final int RESULT_CODE_FOLDERS_CHANGED = 3;
    public static final int RESULT_CODE_NO_SUB_ONLY_CHANGED = 4;
    public static final int RESULT_NETWORK_SHARES_CHANGED = 5;

    /**
     * Starts this screen for a result, so the caller gets one of the RESULT_* codes back under
     * requestCode in its onActivityResult. If nothing called setResult, the caller gets the
     * default canceled code.
     */
    public static void launch(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.settings_video_folders_selected)
    LinearLayout selectedFoldersContainer;
    @BindView(R.id.settings_network_shares_selected)
    LinearLayout selectedNetworkSharesContainer;
    @BindView(R.id.settings_languages_selected_container)
    LinearLayout selectedLanguagesContainer;
    @BindView(R.id.settings_no_sub_only)
    SwitchCompat noSubOnlyPref;

    /**
     * Holds the network-share test subscriptions so onDestroy can cancel any that are still
     * running.
     */
    CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binding must come before the setup calls, because each of them reads the bound toolbar
        // or containers.
        ButterKnife.bind(this);
        setupActionBar();
        setupSelectedVideoFolders();
        setupNetworkShares();
        setupLanguages();
        setupPreferences();
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes to the parent activity declared for this one, rather than just
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setupSelectedVideoFolders() {
        // Builds one row per stored folder URI, in the order UserPrefs returns them. An empty list
        // leaves the container empty.
        final List<Uri> selectedVideoFolderUris = UserPrefs.getInstance(getApplicationContext()).getSelectedVideoFolderUris();
        for (Uri folderUri : selectedVideoFolderUris) {
            addFolderInContainer(folderUri);
        }
    }

    private void addFolderInContainer(final Uri folderUri) {
        // attachToRoot is false so the row takes the container's layout params but is attached
        // only by the explicit addView at the end.
        final View folderRow = LayoutInflater.from(this).inflate(R.layout.row_settings_video_folder, selectedFoldersContainer, false);

        final TextView folderTitle = folderRow.findViewById(R.id.row_settings_video_folder_title);
        folderTitle.setText(folderUri.getPath());

        final View removeBtn = folderRow.findViewById(R.id.row_settings_video_folder_remove);
        // The listener captures this row and this URI, so a click removes exactly this row and
        // this stored entry.
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFolder(folderRow, folderUri);
            }
        });

        selectedFoldersContainer.addView(folderRow);
    }

    /**
     * Removes the row from the screen and the URI from UserPrefs, and marks the result as folders
     * changed.
     */
    private void removeFolder(View folderRow, Uri folderUri) {
        setResult(RESULT_CODE_FOLDERS_CHANGED);
        selectedFoldersContainer.removeView(folderRow);
        UserPrefs.getInstance(getApplicationContext()).removeSelectedVideoFolderUri(folderUri);
    }

    private static final int REQUEST_FOLDER_PICKER = 1;

    @OnClick(R.id.settings_video_folders_add)
    public void onVideoFoldersAddClick() {
        Intent i = new Intent(this, FilePickerActivity.class);
        // Pick a directory, starting at the external storage root
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

        // The chosen folder comes back in onActivityResult under REQUEST_FOLDER_PICKER.
        startActivityForResult(i, REQUEST_FOLDER_PICKER);
    }

    private void setupNetworkShares() {
        final List<NetworkShare> selectedNetworkShares = UserPrefs.getInstance(getApplicationContext()).getSelectedNetworkShares();

        for (NetworkShare networkShare : selectedNetworkShares) {
            addNetworkShareInContainer(networkShare);
        }
    }

    @OnClick(R.id.settings_network_shares_add)
    @SuppressLint("InflateParams")
    public void onNetworkSharesAddClick() {
        // Free builds only show the buy-full dialog, so the share form is reachable only in the
        // full version.
        if (Utils.isFreeVersion()) {
            Utils.showBuyFullDialog(this, getString(R.string.settings_network_shares_title));
        } else {
            // Inflated with a null parent because the AlertDialog supplies its own container,
            // which is why the InflateParams lint warning is suppressed.
            final View addNetworkDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_network_share, null);

            final EditText hostET = addNetworkDialogView.findViewById(R.id.add_network_share_host_edit_text);
            final EditText pathET = addNetworkDialogView.findViewById(R.id.add_network_share_path_edit_text);
            final EditText usernameET = addNetworkDialogView.findViewById(R.id.add_network_share_username_edit_text);
            final EditText passwordET = addNetworkDialogView.findViewById(R.id.add_network_share_password_edit_text);
            final View testingProgressView = addNetworkDialogView.findViewById(R.id.add_network_share_testing_progress);

            // The positive button gets a null listener here and its real handler is attached in
            // onShow. Replacing the click listener there keeps the dialog open while the share is
            // tested, because the builder's own button handling would dismiss it on the first
            // click.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.add_network_share_title)
                    .setView(addNetworkDialogView)
                    .setPositiveButton(R.string.settings_network_shares_add, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            // getButton returns the button only once the dialog is shown, so the listener has to
            // be set from onShow.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface alertDialog) {
                    final Button positiveBtn = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String host = hostET.getText().toString();
                            final String path = pathET.getText().toString();
                            final String username = usernameET.getText().toString();
                            final String password = passwordET.getText().toString();
                            // The fields are taken exactly as typed, including empty strings.
                            final NetworkShare networkShare = new NetworkShare(host, path, username, password);
                            testingProgressView.setVisibility(View.VISIBLE);
                            // One test at a time, so the share can't be saved twice.
                            positiveBtn.setEnabled(false);

                            // The status check runs on the computation scheduler and its result is
                            // delivered on the main thread, so the callback can update views.
                            compositeSubscription.add(NetworkVideoRepo.getNetworkShareStatus(networkShare)
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<NetworkShareStatus>() {
                                        @Override
                                        public void call(NetworkShareStatus networkShareStatus) {
                                            // The progress view is hidden and the button
                                            // re-enabled for every status, so the user can retry
                                            // after an error.
                                            testingProgressView.setVisibility(View.INVISIBLE);
                                            positiveBtn.setEnabled(true);
                                            switch (networkShareStatus) {
                                                // Only a passing test saves the share, shows its row
                                                // and closes the dialog. NOT_REACHABLE and
                                                // CANT_WRITE show a toast and leave the dialog open
                                                // with the fields intact.
                                                case ALL_GOOD:
                                                    saveNetworkShare(networkShare);
                                                    addNetworkShareInContainer(networkShare);
                                                    dialog.dismiss();
                                                    break;
                                                case NOT_REACHABLE:
                                                    Toast.makeText(SettingsActivity.this, R.string.settings_network_shares_error_not_reachable, Toast.LENGTH_SHORT).show();
                                                    break;
                                                case CANT_WRITE:
                                                    Toast.makeText(SettingsActivity.this, R.string.settings_network_shares_error_cant_write, Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    }));
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    private void saveNetworkShare(NetworkShare networkShare) {
        // Persists the share and marks the result as shares changed. The caller adds the row
        // separately.
        setResult(RESULT_NETWORK_SHARES_CHANGED);
        UserPrefs.getInstance(this).addNetworkShare(networkShare);
    }

    private void addNetworkShareInContainer(final NetworkShare networkShare) {
        // Reuses the folder row layout and its view ids, with the share's toString as the title.
        final View networkShareRow = LayoutInflater.from(this).inflate(R.layout.row_settings_video_folder, selectedNetworkSharesContainer, false);

        final TextView folderTitle = networkShareRow.findViewById(R.id.row_settings_video_folder_title);
        folderTitle.setText(networkShare.toString());

        final View removeBtn = networkShareRow.findViewById(R.id.row_settings_video_folder_remove);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeNetworkShare(networkShare, networkShareRow);
            }
        });

        selectedNetworkSharesContainer.addView(networkShareRow);

    }

    private void removeNetworkShare(NetworkShare networkShare, View networkShareRow) {
        // Removes the row from the screen and the share from UserPrefs, and marks the result as
        // shares changed.
        setResult(RESULT_NETWORK_SHARES_CHANGED);
        selectedNetworkSharesContainer.removeView(networkShareRow);
        UserPrefs.getInstance(this).removeNetworkShare(networkShare);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for REQUEST_FOLDER_PICKER are handled here. Anything else,
        // including a cancelled picker, goes to the superclass.
        if (requestCode == REQUEST_FOLDER_PICKER && resultCode == RESULT_OK) {
            // When the returned intent has EXTRA_ALLOW_MULTIPLE set, several folders may come
            // back: from ClipData on Jelly Bean and later, or as a list of path strings before
            // that. Otherwise the single folder is in getData.
            if (data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();
                    // A null ClipData or a null path list adds nothing.
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            onVideoFolderAdded(uri);
                        }
                    }
                    // For Ice Cream Sandwich
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
                    if (paths != null) {
                        for (String path : paths) {
                            Uri uri = Uri.parse(path);
                            onVideoFolderAdded(uri);
                        }
                    }
                }

            } else {
                Uri uri = data.getData();
                onVideoFolderAdded(uri);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onVideoFolderAdded(Uri uri) {
        // Every picker path funnels through here. It logs the folder URI string as an analytics
        // event, marks folders changed, and then adds the row and stores the URI.
        final Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        FirebaseAnalytics.getInstance(this).logEvent("settings_folder_added", bundle);
        setResult(RESULT_CODE_FOLDERS_CHANGED);
        addFolderInContainer(uri);
        UserPrefs.getInstance(getApplicationContext()).addSelectedVideoFolderUri(uri);
    }

    private void setupLanguages() {
        // Adds one flag per stored language code, in stored order.
        final String[] langIsos = UserPrefs.getInstance(getApplicationContext()).getLangIsos();

        for (String langIso : langIsos) {
            addLanguageInContainer(langIso);
        }
    }

    @OnClick(R.id.settings_languages)
    public void onLanguagesClick() {
        SelectLanguagesDialogFragment.showDialog(getSupportFragmentManager());
    }

    /**
     * Tapping the flags opens the same language dialog as the languages row.
     */
    @OnClick(R.id.settings_languages_selected_container)
    public void onLanguagesSelectedContainerClick() {
        onLanguagesClick();
    }

    @Override
    public void onLanguagesSelected(List<String> selectedLangIsos) {
        final Bundle bundle = new Bundle();
        // The event carries an empty bundle, so it records only that a selection was made.
        FirebaseAnalytics.getInstance(this).logEvent("settings_lang_selected", bundle);
        // Clears the old flags before the new selection is stored. It then rebuilds them from
        // UserPrefs, so the flags show what was actually stored.
        selectedLanguagesContainer.removeAllViews();
        UserPrefs.getInstance(getApplicationContext()).setLangIsos(selectedLangIsos);
        setupLanguages();
    }

    private void addLanguageInContainer(String langIso) {
        final ImageView flag = (ImageView) LayoutInflater.from(this).inflate(R.layout.view_settings_selected_language, selectedLanguagesContainer, false);
        // The flag image comes from LanguageMapping for the given language code.
        flag.setImageResource(LanguageMapping.getInstance().getFlagIconResId(langIso));
        selectedLanguagesContainer.addView(flag);
    }

    private void setupPreferences() {
        // The stored value is applied before the listener is attached, so initialising the switch
        // does not write it back.
        noSubOnlyPref.setChecked(UserPrefs.getInstance(getApplicationContext()).getNoSubOnly());

        noSubOnlyPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change, whether from a tap on the switch or from toggle in
                // onPreferencesClick, is written to UserPrefs at once.
                UserPrefs.getInstance(getApplicationContext()).setNoSubOnly(isChecked);
            }
        });
    }

    @OnClick(R.id.settings_preferences)
    public void onPreferencesClick() {
        // Clicking the row marks the result and toggles the switch. The toggle fires the change
        // listener above, which stores the new value.
        setResult(RESULT_CODE_NO_SUB_ONLY_CHANGED);
        noSubOnlyPref.toggle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any share test still running, so its callback does not run after the activity is
        // gone.
        compositeSubscription.unsubscribe();
    }

}
