/*
 * Contract for a remote subtitle search that turns a video and language codes into emitted lists
 * of subtitles.
 */
package com.talrotec.android.subloader.data.subtitles;

import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import java.util.List;

import rx.Observable;

public interface SubtitleSearchApiSource {
    Observable<List<Subtitle>> searchSubtitles(Video video, String[] langIsos);
}
