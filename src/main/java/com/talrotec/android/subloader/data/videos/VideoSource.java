/*
 * Pairs each video source with its repository and the string resources for its title and progress
 * texts. The repositories are fetched from the singletons when the enum is initialized. Each
 * constant therefore holds the same instance that getInstance returns elsewhere, and cache updates
 * made through either reach one list.
 */
package com.talrotec.android.subloader.data.videos;

import android.support.annotation.StringRes;

import com.talrotec.android.subloader.R;

public enum VideoSource {

    LOCAL(
            LocalVideoRepo.getInstance(),
            R.string.videos_source_local,
            R.string.local_videos_list_progress,
            R.string.local_videos_list_progress_subtitle
    ),
    NETWORK(
            NetworkVideoRepo.getInstance(),
            R.string.videos_source_network,
            R.string.network_videos_list_progress,
            R.string.network_videos_list_progress_subtitle
    );

    /**
     * Shared by every use of the constant, so clearing or updating through it affects all callers.
     */
    private final VideoRepo videoRepo;
    @StringRes
    private final int titleResId;
    @StringRes
    private final int progressTitleResId;
    @StringRes
    private final int progressSubtitleResId;

    VideoSource(VideoRepo videoRepo,
                @StringRes int titleResId,
                @StringRes int progressTitleResId,
                @StringRes int progressSubtitleResId) {
        this.videoRepo = videoRepo;
        this.titleResId = titleResId;
        this.progressTitleResId = progressTitleResId;
        this.progressSubtitleResId = progressSubtitleResId;
    }

    public VideoRepo getVideoRepo() {
        return videoRepo;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getProgressTitleResId() {
        return progressTitleResId;
    }

    public int getProgressSubtitleResId() {
        return progressSubtitleResId;
    }
}
