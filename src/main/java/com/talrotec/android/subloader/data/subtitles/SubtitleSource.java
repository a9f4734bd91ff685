/*
 * Lists the remote subtitle search backends, pairing each with its search implementation and a
 * user-facing string resource. searchSubtitles delegates to the backend. For every emitted list,
 * it logs to Firebase Analytics the seconds since subscription and the result count, under an
 * event named after the constant.
 */
package com.talrotec.android.subloader.data.subtitles;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.subtitles.sources.OpenSubtitlesApi;
import com.talrotec.android.subloader.data.subtitles.sources.SubsceneApi;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Each subtitle source refers to a remote API that can search subtitles
 */
public enum SubtitleSource {

    /**
     * Each API instance is created once, at enum initialization, and shared by every search
     * through that constant.
     */
    OPEN_SUBTITLES(new OpenSubtitlesApi(), R.string.subtitles_source_opensubtitles),
    SUBSCENE(new SubsceneApi(), R.string.subtitles_source_subscene);

    private final SubtitleSearchApiSource subtitleSearchApiSource;

    /**
     * A way to identify each source to the user
     */
    @StringRes
    private final int titleResId;

    SubtitleSource(SubtitleSearchApiSource subtitleSearchApiSource, @StringRes int titleResId) {
        this.subtitleSearchApiSource = subtitleSearchApiSource;
        this.titleResId = titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public Observable<List<Subtitle>> searchSubtitles(final Context context, final Video video, final String[] langs) {
        // A single-slot holder that lets the subscribe callback hand its start time to the next
        // callback.
        final List<Long> nanoTime = new ArrayList<>(1);

        return subtitleSearchApiSource
                .searchSubtitles(video, langs)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        nanoTime.add(System.nanoTime());
                    }
                })
                .doOnNext(new Action1<List<Subtitle>>() {
                    @Override
                    public void call(List<Subtitle> subtitles) {
                        // report search
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        params.putInt("value", Utils.getElapsedSeconds(nanoTime.get(0)));
                        // A source can emit several lists; OpenSubtitles emits a hash result and
                        // then a name result. One event is logged per list, each with that list's
                        // own size.
                        params.putLong("subtitles_count", subtitles.size());
                        // For example, OPEN_SUBTITLES logs "search_subtitles_v2_open_subtitles".
                        firebaseAnalytics.logEvent("search_subtitles_v2_" + SubtitleSource.this.name().toLowerCase(), params);
                    }
                });
    }
}
