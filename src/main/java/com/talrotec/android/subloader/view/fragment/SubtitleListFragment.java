/*
 * Lists the subtitles that one source finds for a video and downloads the one the user taps. The
 * video and the source arrive through the arguments set by newInstance. When the view is created,
 * the base class binds the views and shows progress. setupSubtitleList then wires up the adapter
 * and pull-to-refresh and starts loadSubtitles, whose results fill the adapter with synced matches
 * first. Tapping a row runs downloadSubtitle, which on success sets a result on the activity and
 * finishes it. Both pipelines are added to the inherited subscriptions, so they are cleared when
 * the view is destroyed.
 */
package com.talrotec.android.subloader.view.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crash.FirebaseCrash;
import com.talrotec.android.subloader.NetworkUtil;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.subtitles.SubtitleDownloadApi;
import com.talrotec.android.subloader.data.subtitles.SubtitleSource;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;
import com.talrotec.android.subloader.view.activity.SubtitleListActivity;
import com.talrotec.android.subloader.view.adapter.SubtitleAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SubtitleListFragment extends BaseListFragment {
    private static final String TAG = "SubtitleListFragment";

    private static final String ARG_VIDEO = "video";
    private static final String ARG_SOURCE = "source";

    private Video video;
    private SubtitleSource subtitleSource;
    private SubtitleAdapter subtitleAdapter;

    private InterstitialAd interstitial;

    public static SubtitleListFragment newInstance(Video video, SubtitleSource subtitleSource) {
        SubtitleListFragment fragment = new SubtitleListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO, video);
        // The source is stored by its ordinal and turned back into an enum with values() in
        // onCreate, so this depends on the enum order being the same when the arguments are read.
        args.putInt(ARG_SOURCE, subtitleSource.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        video = getArguments().getParcelable(ARG_VIDEO);
        subtitleSource = SubtitleSource.values()[getArguments().getInt(ARG_SOURCE)];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calling super first matters: it inflates and binds the views that the setup methods
        // below use, and leaves the progress view showing until loading reports back.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupSubtitleList();
        setupInterstitial();

        return view;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_subtitle_list;
    }

    private void setupSubtitleList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        SubtitleAdapter.OnSubtitleClickListener onSubtitleClickListener = new SubtitleAdapter.OnSubtitleClickListener() {
            @Override
            public void onSubtitleClick(Subtitle subtitle) {
                downloadSubtitle(subtitle);
            }
        };
        // Subtitles are matched against the video's name with no folder or extension, lower-cased;
        // for example "My.Film.mkv" becomes "my.film". It is computed once and shared by the
        // adapter and every load.
        final String fileNameLowerCaseWithoutExt = FilenameUtils.getBaseName(video.getName()).toLowerCase();
        subtitleAdapter = new SubtitleAdapter(onSubtitleClickListener, fileNameLowerCaseWithoutExt);
        recyclerView.setAdapter(subtitleAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // addSubtitles appends, so the old results are cleared first; otherwise a refresh
                // would list them twice.
                subtitleAdapter.resetSubtitles();

                loadSubtitles(fileNameLowerCaseWithoutExt);
            }
        });

        loadSubtitles(fileNameLowerCaseWithoutExt);
    }

    private void setupInterstitial() {
        // The interstitial is only created when Utils.isFreeVersion() returns true. Otherwise the
        // field stays null, which the download success handler checks before showing it.
        if (Utils.isFreeVersion()) {
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.admob_interstital_ad_unit_id));
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();

            interstitial.loadAd(adRequest);
        }
    }

    private void downloadSubtitle(Subtitle subtitle) {
        // Shown at once rather than through the delayed variant. It is added to the child manager,
        // so every dismissal must use that same manager.
        ProgressDialogFragment.showLoadingProgress(getChildFragmentManager(),
                getString(R.string.downloading_subtitle));

        // The download runs on a new thread and its results come back on the main thread, where
        // the dialog, the toasts and the activity can be touched.
        subscriptions.add(SubtitleDownloadApi.getInstance()
                .downloadSubtitle(getActivity(), subtitle, video)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String subtitlesPath) {
                        ProgressDialogFragment.dismissLoadingProgress(getChildFragmentManager());

                        // Show message that download was successful
                        Toast.makeText(getActivity(),
                                getString(R.string.download_successful, subtitlesPath),
                                Toast.LENGTH_LONG)
                                .show();

                        if (interstitial != null) {
                            interstitial.show();
                        }

                        // Tells the calling activity a subtitle was downloaded before this
                        // screen closes.
                        getActivity().setResult(SubtitleListActivity.RESULT_SUB_DOWNLOADED);
                        getActivity().finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The log names the source and the target path, and the crash report is
                        // sent only when the device is online. The dialog is then dismissed and
                        // the screen stays open so another subtitle can be tried.
                        String errorLog = String.format(Locale.US, "Error while downloading subtitle from %s into %s",
                                subtitleSource.name(), video.getAbsolutePath());
                        Log.e(TAG, errorLog, throwable);

                        if (NetworkUtil.isOnline(getActivity())) {
                            FirebaseCrash.report(throwable);
                        }

                        ProgressDialogFragment.dismissLoadingProgress(getChildFragmentManager());

                        Toast.makeText(getActivity(),
                                R.string.download_failed,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }));
    }

    private void loadSubtitles(final String fileNameLowerCaseWithoutExt) {
        String[] langs = UserPrefs.getInstance(getActivity()).getLangIsos();

        // If the source emits more than one list, each one is sorted on its own and appended, so
        // the batches add up in the adapter.
        subscriptions.add(subtitleSource.searchSubtitles(getActivity(), video, langs)
                .map(new Func1<List<Subtitle>, List<Subtitle>>() {
                    @Override
                    public List<Subtitle> call(List<Subtitle> subtitles) {
                        Collections.sort(subtitles, new Comparator<Subtitle>() {
                            @Override
                            public int compare(Subtitle s1, Subtitle s2) {
                                // Synced subtitles first
                                boolean synced1 = s1.isSynced(fileNameLowerCaseWithoutExt);
                                boolean synced2 = s2.isSynced(fileNameLowerCaseWithoutExt);
                                // Returns -1 when only s1 is synced and 1 when only s2 is, so
                                // synced entries come first. Ties return 0, and Collections.sort
                                // is stable, so each group keeps the source's order. For example,
                                // [A unsynced, B synced, C synced] becomes [B, C, A].
                                return synced1 == synced2 ? 0 : synced1 ? -1 : 1;
                            }
                        });

                        return subtitles;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Subtitle>>() {
                    @Override
                    public void call(List<Subtitle> subtitles) {
                        // An empty batch changes nothing here; whether to show the empty state is
                        // decided once the stream completes.
                        if (!subtitles.isEmpty()) {
                            subtitleAdapter.addSubtitles(subtitles);
                            showList();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // showError hides the swipe layout, so the error text takes the place of
                        // the list.
                        showError(getString(R.string.error_generic));
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Completion ends both the first load and a pull-to-refresh, so the
                        // refresh spinner is stopped here. The empty view is shown only if no
                        // batch added anything to the adapter.
                        swipeRefreshLayout.setRefreshing(false);

                        if (subtitleAdapter.getItemCount() == 0) {
                            showEmpty();
                        }
                    }
                })
        );
    }

}
