/*
 * Shows the video list screen: a toolbar, a ViewPager of video sources whose tab strip is hidden
 * when there is only one page, and an options menu that leads to settings, upgrade, manual search,
 * auto-download-all and about. In the free version, manual search and auto-download-all show a buy
 * dialog instead. After a confirmation dialog, auto-download-all runs one RxJava chain that finds
 * videos, searches subtitle sources, downloads one synced subtitle per video and counts the
 * successes. The chain is kept in a CompositeSubscription that is ended in onDestroy. Results from
 * settings and from the subtitle screen come back through onActivityResult, which clears repo
 * caches, refreshes the tabs and may offer a rate-this-app dialog.
 */
package com.talrotec.android.subloader.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.subtitles.SubtitleDownloadApi;
import com.talrotec.android.subloader.data.subtitles.SubtitleSource;
import com.talrotec.android.subloader.data.videos.LocalVideoRepo;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.data.videos.VideoSource;
import com.talrotec.android.subloader.model.ManualSearchVideo;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;
import com.talrotec.android.subloader.util.IEnsureBilling;
import com.talrotec.android.subloader.util.IabHelper;
import com.talrotec.android.subloader.view.adapter.VideosSourcePagerAdapter;
import com.talrotec.android.subloader.view.fragment.ConfirmationDialogFragment;
import com.talrotec.android.subloader.view.fragment.ProgressDialogFragment;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements the confirmation listener so the OK press from the auto-download-all dialog comes
 * back here through onConfirmationDialogOK.
 */
public class VideoListActivity extends BaseActivity implements ConfirmationDialogFragment.ConfirmationDialogListener {

    private static final String TAG = "VideoListActivity";

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.tab_layout) TabLayout tabLayout;

    /**
     * Created in setupTabs during onCreate; onActivityResult and the auto-download result handler
     * both call notifyDataSetChanged on it, so it must exist before either runs.
     */
    private VideosSourcePagerAdapter tabPagerAdapter;

    /**
     * Holds the auto-download-all subscription so onDestroy can end it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first logEvent below; the billing setup callbacks log through the same
        // logger.
        logger = AppEventsLogger.newLogger(this);
        setContentView(R.layout.activity_video_list);
        // Must come after setContentView so the @BindView fields resolve; setupActionBar and
        // setupTabs read those fields.
        ButterKnife.bind(this);

        setupActionBar();
        setupTabs();

        logger.logEvent("videoList");

        logger.logEvent("Creating IAB helper.");
        // The setup callbacks only log the outcome; nothing else in this class waits for the
        // helper.
        Utils.callIabHelperInstance(this, new IEnsureBilling.OnSetupFinished() {
            @Override
            public void onSetupFinished(IabHelper mHelper) {
                logger.logEvent("IAB helper was successfully setup.");
            }

            @Override
            public void onSetupFailed() {
                logger.logEvent("IAB helper setup failed.");
            }
        });
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, in which case the title is simply not set.
        if(actionBar != null)
            actionBar.setTitle(R.string.videos_list_title);
    }

    private void setupTabs() {
        tabPagerAdapter = new VideosSourcePagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);
        // Visibility is decided only after the adapter is attached, because it reads the adapter's
        // page count.
        showHideTabsIfOnly1Tab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_list, menu);
        // Replaces the menu icons with white font icons sized for the action bar.
        menu.findItem(R.id.action_manual_search).setIcon(
                new IconDrawable(this, FontAwesomeIcons.fa_search).colorRes(R.color.white).actionBarSize());
        menu.findItem(R.id.action_auto_download_all).setIcon(
                new IconDrawable(this, FontAwesomeIcons.fa_magic).colorRes(R.color.white).actionBarSize());
        // The upgrade item stays only in the free version.
        if(!Utils.isFreeVersion())
            menu.removeItem(R.id.action_upgrade);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // Each handled item returns true to mark the press as consumed; any other id goes to the
        // base class.
        switch (item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                ret = true;
                break;
            case R.id.action_upgrade:
                upgrade();
                ret = true;
                break;
            case R.id.action_manual_search:
                manualSearch();
                ret = true;
                break;
            case R.id.action_auto_download_all:
                autoDownloadAll();
                ret = true;
                break;
            case R.id.action_about:
                openAbout();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void manualSearch() {
        // Free version: offers the full version instead of opening the search dialog.
        if (Utils.isFreeVersion()) {
            Utils.showBuyFullDialog(this, getString(R.string.manual_search));
        } else {
            View manualSearchDialogView = View.inflate(this, R.layout.dialog_manual_search, null);
            // Final so the positive-button listener can read the field when it is clicked.
            final EditText entry = ButterKnife.findById(manualSearchDialogView, R.id.manual_search_entry);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.manual_search)
                    .setView(manualSearchDialogView)
                    .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Text is read at click time and passed on as typed, including when it
                            // is empty.
                            String searchEntry = entry.getText().toString();
                            SubtitleListActivity.launch(VideoListActivity.this, new ManualSearchVideo(searchEntry));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Result code the confirmation dialog hands back; onConfirmationDialogOK matches on it to
     * start the download.
     */
    public static final int CONFIRMATION_CODE_AUTO_DOWNLOAD_ALL = 0;

    private void autoDownloadAll() {
        if (Utils.isFreeVersion()) {
            Utils.showBuyFullDialog(this, getString(R.string.action_auto_download_all));
        } else {
            ConfirmationDialogFragment.Options options =
                        new ConfirmationDialogFragment.Options()
                        .setTitle(getString(R.string.action_auto_download_all))
                        .setMessage(getString(R.string.auto_download_all_confirmation))
                        .setOkResultCode(CONFIRMATION_CODE_AUTO_DOWNLOAD_ALL);
            // The OK press returns asynchronously through onConfirmationDialogOK with the code set
            // above.
            ConfirmationDialogFragment.showDialog(this, options);
        }
    }

    @Override
    public void onConfirmationDialogOK(int okResultCode) {
        // Any code other than the auto-download one is ignored.
        switch (okResultCode) {
            case CONFIRMATION_CODE_AUTO_DOWNLOAD_ALL:
                doAutoDownloadAll();
                break;
        }
    }


    /**
     * Builds one stream: videos from the first source that has any, then for each video the first
     * synced subtitle across all subtitle sources, then a download for each match, and finally the
     * count of successful downloads shown as a toast.
     */
    private void doAutoDownloadAll() {
        FirebaseAnalytics.getInstance(this).logEvent("auto_download_all_start", null);
        // The application context is used by the repos, searches, downloads and the final toast
        // inside the chain.
        final Context context = getApplicationContext();
        // Languages are read once here, so changes to the preference during a run do not affect
        // it.
        final String[] langs = UserPrefs.getInstance(context).getLangIsos();
        ProgressDialogFragment.showLoadingProgress(getSupportFragmentManager(),
                getString(R.string.auto_downloading));
        subscriptions.add(
        Observable.from(VideoSource.values())
                // Get videos from all sources
                .concatMap(new Func1<VideoSource, Observable<List<Video>>>() {
                    @Override
                    public Observable<List<Video>> call(VideoSource videoSource) {
                        return videoSource.getVideoRepo().getVideos(context, true)
                                // Only need videos from source if there are any
                                .filter(new Func1<List<Video>, Boolean>() {
                                    @Override
                                    public Boolean call(List<Video> videos) {
                                        return !videos.isEmpty();
                                    }
                                })
                                // Need only first result with videos
                                .take(1);
                    }
                })
                // flatten result
                .flatMap(new Func1<List<Video>, Observable<Video>>() {
                    @Override
                    public Observable<Video> call(List<Video> videos) {
                        // Splits each list into one item per video.
                        return Observable.from(videos);
                    }
                })
                // Now for each video, get subtitle details (search)
                .flatMap(new Func1<Video, Observable<Pair<Video, Subtitle>>>() {
                    @Override
                    public Observable<Pair<Video, Subtitle>> call(final Video video) {
                        return
                        Observable.from(SubtitleSource.values())
                                // Search subtitles for a given video for all sources
                                .flatMap(new Func1<SubtitleSource, Observable<List<Subtitle>>>() {
                                    @Override
                                    public Observable<List<Subtitle>> call(SubtitleSource subtitleSource) {
                                        return subtitleSource.searchSubtitles(context, video, langs)
                                                // If any source has error, ignore it
                                                .onErrorResumeNext(Observable.<List<Subtitle>>empty());
                                    }
                                }, new Func2<SubtitleSource, List<Subtitle>, Pair<Video, List<Subtitle>>>() {
                                    @Override
                                    public Pair<Video, List<Subtitle>> call(SubtitleSource subtitleSource, List<Subtitle> subtitles) {
                                        return new Pair<>(video, subtitles);
                                    }
                                })
                                // Now for each resulted subtitles, look for a synced version.
                                // If not found, ignore it. No point for downloading non-synced subtitles.
                                .map(new Func1<Pair<Video, List<Subtitle>>, Pair<Video, Subtitle>>() {
                                    @Override
                                    public Pair<Video, Subtitle> call(Pair<Video, List<Subtitle>> videoListPair) {
                                        // Base name without extension, lowercased, e.g. a name
                                        // "Some.Movie.mkv" gives "some.movie", which is what
                                        // isSynced compares against.
                                        String videoFileName = FilenameUtils.getBaseName(videoListPair.first.getName()).toLowerCase();
                                        // The first synced subtitle in list order wins; with no
                                        // synced one, null is emitted and removed by the filter
                                        // below.
                                        for (Subtitle sub : videoListPair.second) {
                                            if (sub.isSynced(videoFileName)) {
                                                return new Pair<>(videoListPair.first, sub);
                                            }
                                        }
                                        return null;
                                    }
                                })
                                .filter(new Func1<Pair<Video, Subtitle>, Boolean>() {
                                    @Override
                                    public Boolean call(Pair<Video, Subtitle> videoSubtitlePair) {
                                        return videoSubtitlePair != null;
                                    }
                                })
                                // Need only one found subtitle
                                .take(1);
                    }
                })
                // Download each subtitle
                .flatMap(new Func1<Pair<Video, Subtitle>, Observable<String>>() {
                    @Override
                    public Observable<String> call(Pair<Video, Subtitle> subtitles) {
                        // A failed download becomes null instead of an error, so one failure does
                        // not stop the other downloads; the filter below drops it.
                        return SubtitleDownloadApi.getInstance().downloadSubtitle(context,
                                subtitles.second, subtitles.first)
                                .onErrorReturn(new Func1<Throwable, String>() {
                                    @Override
                                    public String call(Throwable throwable) {
                                        return null;
                                    }
                                });
                    }
                })
                // Remove unsuccessful downloads
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .count()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached for errors not absorbed inside the chain, such as a failing
                        // video repo; the progress dialog is dismissed here too so it does not
                        // stay open.
                        ProgressDialogFragment.dismissLoadingProgress(getSupportFragmentManager());
                        Log.e(TAG, "Error while auto-downloading", e);
                        Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Integer subtitlesDownloaded) {
                        Bundle params = new Bundle();
                        params.putLong(FirebaseAnalytics.Param.VALUE, subtitlesDownloaded);
                        FirebaseAnalytics.getInstance(VideoListActivity.this).logEvent("auto_download_all_finish", params);

                        ProgressDialogFragment.dismissLoadingProgress(getSupportFragmentManager());
                        String toast = getString(R.string.auto_download_finish, subtitlesDownloaded);
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                        // The tabs are refreshed only when at least one subtitle was saved.
                        if (subtitlesDownloaded > 0)
                            tabPagerAdapter.notifyDataSetChanged();
                    }
                }));
    }

    @Override
    public void onDestroy() {
        // Ends a run still going, so its results never reach this closed screen.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    private void openSettings() {
        // The result returns through onActivityResult under REQUEST_CODE_SETTINGS.
        SettingsActivity.launch(this, REQUEST_CODE_SETTINGS);
    }

    private void upgrade() {
        Utils.showUpgradeSubscribeDialog(this);
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Request code for the settings screen, checked against in onActivityResult.
     */
    public static final int REQUEST_CODE_SETTINGS = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each flag needs both its request code and its result code, so a result from another
        // screen never sets a settings flag.
        boolean foldersSettingsChanged =
                requestCode == REQUEST_CODE_SETTINGS && resultCode == SettingsActivity.RESULT_CODE_FOLDERS_CHANGED;
        boolean noSubOnlySettingsChanged =
                requestCode == REQUEST_CODE_SETTINGS && resultCode == SettingsActivity.RESULT_CODE_NO_SUB_ONLY_CHANGED;
        boolean subDownloaded = requestCode == SubtitleListActivity.REQUEST_CODE
                && resultCode == SubtitleListActivity.RESULT_SUB_DOWNLOADED;
        boolean networkChanged =
                requestCode == REQUEST_CODE_SETTINGS && resultCode == SettingsActivity.RESULT_NETWORK_SHARES_CHANGED;

        // Caches are cleared before the adapter refresh below, so the refresh is not based on the
        // old in-memory lists.
        if (foldersSettingsChanged)
            LocalVideoRepo.getInstance().clearMemory();
        if (networkChanged)
            NetworkVideoRepo.getInstance().clearMemory();

        if (foldersSettingsChanged || subDownloaded || noSubOnlySettingsChanged || networkChanged) {
            tabPagerAdapter.notifyDataSetChanged();
            // The page count may have changed, e.g. after network shares change, so tab visibility
            // is checked again.
            showHideTabsIfOnly1Tab();
        }

        if (subDownloaded) {
            final UserPrefs userPrefs = UserPrefs.getInstance(this);
            // Rate and never both call stopRateDialog; later does not, so the dialog can appear
            // after a later download.
            if (userPrefs.shouldShowRateDialog()) {
                final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                analytics.logEvent("rate_this_app_dialog_shown", null);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.rate_this_app_dialog_title)
                        .setMessage(R.string.rate_this_app_dialog_message)
                        .setPositiveButton(R.string.rate_this_app_dialog_btn_rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.logEvent("rate_this_app_dialog_btn_rate", null);
                                Utils.openAppInPlayStore(getApplicationContext());
                                userPrefs.stopRateDialog();
                            }
                        })
                        .setNeutralButton(R.string.rate_this_app_dialog_btn_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.logEvent("rate_this_app_dialog_btn_later", null);
                            }
                        })
                        .setNegativeButton(R.string.rate_this_app_dialog_btn_never, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.logEvent("rate_this_app_dialog_btn_never", null);
                                userPrefs.stopRateDialog();
                            }
                        })
                        .create()
                        .show();
            }
        }

        // The base class still gets every result after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showHideTabsIfOnly1Tab() {
        // Exactly one page hides the strip; any other count, zero included, shows it and links it
        // to the pager again.
        if(tabPagerAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
        }
    }
}
