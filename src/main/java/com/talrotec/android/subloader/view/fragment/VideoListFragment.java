/*
 * Shows the videos of one video source in a list and lets the user open, play or delete them.
 * Loading waits for write-storage permission and runs again on swipe-to-refresh; the work runs on
 * a new thread and results arrive on the main thread. Taps open the subtitle list, and the play
 * button hands a local file to an outside player. A long press opens a bottom sheet for info or
 * for deleting the video or its subtitle file. Each delete first asks through a confirmation
 * dialog whose answer comes back in onActivityResult, acts on the video held in videoToDelete,
 * then updates both repositories in memory and reloads.
 */
package com.talrotec.android.subloader.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.LocalVideoRepo;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.data.videos.VideoSource;
import com.talrotec.android.subloader.model.LocalVideo;
import com.talrotec.android.subloader.model.Video;
import com.talrotec.android.subloader.view.activity.SubtitleListActivity;
import com.talrotec.android.subloader.view.adapter.VideoAdapter;

import java.io.File;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VideoListFragment extends BaseListFragment {

    private static final String TAG = "VideoListFragment";
    /**
     * The source is passed as its enum ordinal, so reordering the VideoSource constants changes
     * which source a stored argument maps back to.
     */
    private static final String ARG_SOURCE = "source";
    private static final String STATE_VIDEO_TO_DELETE = "videoToDelete";
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * The dialog returns one of these as its OK result code; onActivityResult uses it to pick
     * between deleting the video and deleting its subtitles, so the two values must differ.
     */
    private static final int CONFIRMATION_CODE_DELETE_VIDEO = 1;
    private static final int CONFIRMATION_CODE_DELETE_SUBTITLES = 2;
    private VideoAdapter videoAdapter;
    /**
     * The video the open confirmation dialog acts on. It is set just before the dialog is shown,
     * so only one pending delete is tracked at a time. It is kept in the saved state, as the
     * dialog is, so a recreated fragment still knows it.
     */
    private Video videoToDelete;
    private VideoSource videoSource;

    @BindView(R.id.progress_title)
    TextView progressTitle;

    @BindView(R.id.progress_subtitle)
    TextView progressSubtitle;

    /**
     * Stores only the ordinal, e.g. the source at index 1 is saved as 1 and read back by onCreate
     * through VideoSource.values()[1].
     */
    public static VideoListFragment newInstance(VideoSource videoSource) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SOURCE, videoSource.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment was built with newInstance, so other
        // construction paths fail here.
        videoSource = VideoSource.values()[getArguments().getInt(ARG_SOURCE)];
        if (savedInstanceState != null) {
            // Restores the pending delete target so a confirmation answered after recreation still
            // has a video; it stays null when no delete was pending.
            videoToDelete = savedInstanceState.getParcelable(STATE_VIDEO_TO_DELETE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes null when no delete is pending, which restores as null.
        outState.putParcelable(STATE_VIDEO_TO_DELETE, videoToDelete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before the permission check, because that check may call loadVideos at once,
        // which needs videoAdapter and the refresh listener in place.
        setupVideoList();
        checkWriteStoragePermission();
        return v;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_list;
    }

    private void setupVideoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Routes adapter events: a long press opens the action menu, a click opens the subtitle
        // list, and play starts an outside player.
        VideoAdapter.OnVideoListener onVideoClickListener = new VideoAdapter.OnVideoListener() {
            @Override
            public void onVideoLongPressed(final Video video) {
                openActionMenu(video);
            }

            @Override
            public void onVideoClick(Video video) {
                SubtitleListActivity.launch(getActivity(), video);
            }

            @Override
            public void onVideoPlay(Video video) {
                playVideo(video);
            }
        };
        videoAdapter = new VideoAdapter(onVideoClickListener);
        recyclerView.setAdapter(videoAdapter);
        // Pull-to-refresh clears and reloads the whole list; loadVideos stops the spinner when it
        // completes or fails.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });
        // The loading texts come from the chosen source, so each source can show its own progress
        // message.
        progressTitle.setText(videoSource.getProgressTitleResId());
        progressSubtitle.setText(videoSource.getProgressSubtitleResId());
    }

    /**
     * The sheet content is inflated with no parent because the dialog owns its layout, hence the
     * lint suppression.
     */
    @SuppressLint("InflateParams")
    private void openActionMenu(final Video video) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        View bottomSheetView = LayoutInflater.from(getActivity()).inflate(R.layout.video_action_menu, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetView.findViewById(R.id.show_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(video);
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetView.findViewById(R.id.delete_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVideoFile(video);
                bottomSheetDialog.dismiss();
            }
        });

        View deleteSubtitles = bottomSheetView.findViewById(R.id.delete_subtitles) ;

        // The subtitle delete option is wired only when the video has a subtitle path; otherwise
        // it is hidden, so it is never offered for a video without subtitles.
        if (video.getSubtitlesPath() != null) {
            deleteSubtitles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSubtitlesFile(video);
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            deleteSubtitles.setVisibility(View.GONE);
        }
        bottomSheetDialog.show();
    }

    /**
     * Builds a read-only dialog with the video path and, when present, the subtitle path.
     */
    private void showInfo(Video video) {
        View videoInfoView = View.inflate(getActivity(), R.layout.dialog_video_info, null);
        TextView videoPathView = ButterKnife.findById(videoInfoView, R.id.video_path);
        videoPathView.setText(video.getAbsolutePath());
        TextView subtitlesPathView = ButterKnife.findById(videoInfoView, R.id.subtitles_path);
        TextView subtitlesPathLabel = ButterKnife.findById(videoInfoView, R.id.subtitles_label);
        String subtitlesPath = video.getSubtitlesPath();
        // With no subtitles both the label and the value are hidden, so no empty row is shown.
        if (subtitlesPath == null) {
            subtitlesPathView.setVisibility(View.GONE);
            subtitlesPathLabel.setVisibility(View.GONE);
        } else {
            subtitlesPathView.setText(subtitlesPath);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.video_info)
                .setView(videoInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Only asks for confirmation; the file is removed later by doDeleteVideo once onActivityResult
     * gets the matching result code.
     */
    private void deleteVideoFile(Video video) {
        // Overwrites any earlier pending target, so only the last video chosen is acted on.
        videoToDelete = video;
        ConfirmationDialogFragment.Options options = new ConfirmationDialogFragment.Options()
                .setTitle(getString(R.string.delete_video))
                .setMessage(getString(R.string.delete_video_confirmation_message))
                .setOkResultCode(CONFIRMATION_CODE_DELETE_VIDEO);
        ConfirmationDialogFragment.showDialog(this, options);
    }

    private void deleteSubtitlesFile(Video video) {
        videoToDelete = video;
        ConfirmationDialogFragment.Options options = new ConfirmationDialogFragment.Options()
                .setTitle(getString(R.string.delete_subtitles))
                .setMessage(getString(R.string.delete_subtitles_confirmation_message))
                .setOkResultCode(CONFIRMATION_CODE_DELETE_SUBTITLES);
        ConfirmationDialogFragment.showDialog(this, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and any result code other than the two delete codes
        // (such as a cancel) does nothing, leaving videoToDelete as it was.
        if (requestCode == ConfirmationDialogFragment.REQUEST_CODE) {
            switch (resultCode) {
                case CONFIRMATION_CODE_DELETE_VIDEO:
                    doDeleteVideo(videoToDelete); break;
                case CONFIRMATION_CODE_DELETE_SUBTITLES:
                    doDeleteSubtitles(videoToDelete); break;
                default: break;
            }
        }
    }

    /**
     * Runs the delete on a new thread and handles the result on the main thread. On success it
     * logs an event, shows a toast, drops the video from both repositories' memory and reloads; on
     * error it only shows a toast and the list stays as it was.
     */
    private void doDeleteVideo(final Video video) {
        subscriptions.add(video.delete()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                        firebaseAnalytics.logEvent("video_delete", new Bundle());
                        Toast.makeText(getActivity(), R.string.delete_video_successful, Toast.LENGTH_SHORT).show();
                        // Both repositories are updated, not just the current source's one.
                        LocalVideoRepo.getInstance().removeVideoFromMemory(video);
                        NetworkVideoRepo.getInstance().removeVideoFromMemory(video);
                        loadVideos();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                }));
    }

    /**
     * Same flow as doDeleteVideo, but for the subtitle file only; the video itself stays.
     */
    private void doDeleteSubtitles(final Video video) {
        subscriptions.add(video.deleteSubtitleFile()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                        firebaseAnalytics.logEvent("subtitle_delete", new Bundle());
                        Toast.makeText(getActivity(), R.string.delete_subtitles_successful, Toast.LENGTH_SHORT).show();
                        // Clears the subtitle path in memory, so after the reload the menu hides
                        // the subtitle delete option and the info dialog hides the subtitle row
                        // for this video.
                        LocalVideoRepo.getInstance().updateVideoWithSubtitlesPathInMemory(video, null);
                        NetworkVideoRepo.getInstance().updateVideoWithSubtitlesPathInMemory(video, null);
                        loadVideos();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                }));
    }

    /**
     * Only a LocalVideo can be played; any other Video type throws IllegalStateException rather
     * than failing quietly.
     */
    private void playVideo(Video video) {
        if (video instanceof LocalVideo) {
            LocalVideo localVideo = (LocalVideo) video;
            Uri uri = null;
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getApplicationContext()
                                    .getPackageName() + ".provider", localVideo.getFile());
                } else {
                    uri = Uri.fromFile(localVideo.getFile());
                }
                intent.setDataAndType(uri, "video/*");
                String subtitlesFilePath = video.getSubtitlesPath();
                if (!TextUtils.isEmpty(subtitlesFilePath)) {
                    // Hand the subtitle file to players that read the "subs" extras
                    Parcelable[] subs = new Parcelable[]{Uri.fromFile(new File(subtitlesFilePath))};
                    intent.putExtra("subs", subs);
                    intent.putExtra("subs.enable", subs);
                }
                startActivity(intent);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("video_play", new Bundle());
            } catch (ActivityNotFoundException e) {
                String message = String.format(Locale.US,
                        "Can't find a video player for this uri %s", uri);
                FirebaseCrash.report(new Throwable(message, e));
                Log.e(getClass().getSimpleName(), message, e);
                Toast.makeText(getActivity(), R.string.no_video_player_found, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                String message = String.format(Locale.US,
                        "Video can't be played %s", localVideo.getFile().getAbsolutePath());
                FirebaseCrash.report(new Throwable(message, e));
                Log.e(getClass().getSimpleName(), message, e);
                Toast.makeText(getActivity(), R.string.video_cant_be_played, Toast.LENGTH_LONG).show();
            }
        } else {
            throw new IllegalStateException("Network videos can't be played");
        }
    }

    /**
     * With the permission already held, videos load at once; otherwise loading waits for
     * onRequestPermissionsResult.
     */
    private void checkWriteStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
        } else {
            loadVideos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array means the request was cancelled, which is treated
                // like a denial and shows an error instead of the list.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadVideos();
                } else {
                    showError(getString(R.string.permission_needded_write_storage));
                }
                return;
            }
        }
    }

    /**
     * Clears the adapter and then loads from the current source's repository, filtered by the
     * no-subtitles-only preference. Each non-empty list emitted replaces the adapter's contents
     * and shows the list. The empty view on completion, or the error view on failure, is shown
     * only when no videos arrived.
     */
    private void loadVideos() {
        videoAdapter.resetVideos();
        boolean noSubOnly = UserPrefs.getInstance(getActivity()).getNoSubOnly();
        subscriptions.add(videoSource.getVideoRepo().getVideos(getActivity(), noSubOnly)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Video>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);
                        if (videoAdapter.getItemCount() == 0) {
                            showEmpty();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error while loading videos", e);
                        swipeRefreshLayout.setRefreshing(false);
                        // A failure after some videos arrived keeps them on screen and only logs
                        // the error.
                        if (videoAdapter.getItemCount() == 0) {
                            showError(getString(R.string.error_generic));
                        }
                    }

                    @Override
                    public void onNext(List<Video> videos) {
                        // An empty emission is skipped so earlier results stay; if only empty
                        // lists arrive, onCompleted shows the empty view.
                        if (!videos.isEmpty()) {
                            videoAdapter.setVideos(videos);
                            showList();
                        }
                    }
                }));
    }

}
