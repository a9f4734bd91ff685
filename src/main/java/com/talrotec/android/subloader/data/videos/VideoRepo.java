/*
 * Contract for video sources: list videos, optionally only unsubtitled ones, and clear any
 * in-memory cache.
 */
package com.talrotec.android.subloader.data.videos;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talrotec.android.subloader.model.Video;

import java.util.List;

import rx.Observable;

public interface VideoRepo {

    Observable<List<Video>> getVideos(@NonNull Context context, boolean noSubOnly);

    void clearMemory();
}
