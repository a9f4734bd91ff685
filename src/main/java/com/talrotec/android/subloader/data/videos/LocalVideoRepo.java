/*
 * Lists video files from the user's selected local folders and keeps the last result in memory.
 * getVideos first emits a filtered copy of the cached list, then a fresh scan that replaces the
 * cache. The scan walks the selected folders one at a time on the subscribing thread, using a
 * per-scan list of visited paths so overlapping selections yield each directory once. It merges
 * the per-folder lists and logs timing and count to Firebase Analytics. A video counts as
 * subtitled when a same-named subtitle file exists beside it or in the custom download folder.
 */
package com.talrotec.android.subloader.data.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.subtitles.SubtitleDownloadApi;
import com.talrotec.android.subloader.model.LocalVideo;
import com.talrotec.android.subloader.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

public class LocalVideoRepo implements VideoRepo {

    private static LocalVideoRepo instance;

    private LocalVideoRepo() {
    }

    public static LocalVideoRepo getInstance() {
        if (instance == null) {
            instance = new LocalVideoRepo();
        }

        return instance;
    }

    /**
     * Holds the list from the latest completed scan, so after a scan with noSubOnly set it
     * contains only the videos that lacked subtitles at that time.
     */
    private List<Video> memoryCacheVideos = new ArrayList<>();

    // selected folders read from preferences at the start of each scan
    private List<Uri> selectedVideoFolderUris;

    // avoids re-traversing already traversed directories
    private List<String> traversedFolderPaths;

    @Override
    public Observable<List<Video>> getVideos(@NonNull final Context context, final boolean noSubOnly) {
        // Both fields are reset on every call, before the scan Observable is built, so each scan
        // uses the current folder selection and starts with no directories marked as visited.
        selectedVideoFolderUris = UserPrefs.getInstance(context).getSelectedVideoFolderUris();
        traversedFolderPaths = new ArrayList<>();

        // concat subscribes to the scan only after the cache emission completes, so the caller
        // sees the cached list first (empty before any scan) and then the scanned one. The
        // doOnNext stores the scanned list as the new cache before passing it on.
        return Observable.concat(
                        getVideosFromMemoryCache(noSubOnly),
                        scanVideosFromSelectedFolders(context, noSubOnly).doOnNext(
                                new Action1<List<Video>>() {
                                    @Override
                                    public void call(List<Video> videos) {
                                        memoryCacheVideos = videos;
                                    }
                                }
                        )
                );
    }

    private Observable<List<Video>> getVideosFromMemoryCache(final boolean noSubOnly) {
        return Observable.fromCallable(new Callable<List<Video>>() {
            @Override
            public List<Video> call() throws Exception {
                List<Video> videos = new ArrayList<>(memoryCacheVideos.size());

                for (Video video : memoryCacheVideos) {
                    // keep videos without subtitles, or every video when the noSubOnly flag is not active
                    if (video.getSubtitlesPath() == null || !noSubOnly) {
                        videos.add(video);
                    }
                }

                return videos;
            }
        });
    }

    private Observable<List<Video>> scanVideosFromSelectedFolders(@NonNull final Context context,
                                                                  final boolean noSubOnly) {
        // Single-element holder for the subscription timestamp, written in doOnSubscribe and read
        // when the merged list is emitted. A list is used because the anonymous classes can only
        // capture final variables.
        final List<Long> nanoTime = new ArrayList<>(1);

        return Observable.from(selectedVideoFolderUris)
                .map(new Func1<Uri, File>() {
                    @Override
                    public File call(Uri uri) {
                        return new File(uri.getPath());
                    }
                })
                .concatMap(new Func1<File, Observable<List<Video>>>() {
                    @Override
                    public Observable<List<Video>> call(final File file) {
                        // concatMap scans the folders one after another, never in parallel, which
                        // keeps access to the shared visited-path list sequential.
                        return Observable.fromCallable(new Func0<List<Video>>() {
                            @Override
                            public List<Video> call() {
                                return getFilesRecursively(file, noSubOnly);
                            }
                        });
                    }
                })
                .reduce(new Func2<List<Video>, List<Video>, List<Video>>() {
                    @Override
                    public List<Video> call(List<Video> videoArrayList, List<Video> videos) {
                        // The first folder's list is the accumulator and every later list is
                        // appended to it, giving one list in folder order. Each list is freshly
                        // created by getFilesRecursively, so mutating it touches nothing else.
                        videoArrayList.addAll(videos);
                        return videoArrayList;
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // This fires when the caller subscribes, so the logged time spans the scan
                        // of all folders.
                        nanoTime.add(System.nanoTime());
                    }
                })
                .doOnNext(new Action1<List<Video>>() {
                    @Override
                    public void call(List<Video> videos) {
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

                        Bundle bundle = new Bundle();
                        // The event carries the seconds from subscription to the merged list, the
                        // number of videos found and the selected folder URIs joined with commas.
                        bundle.putInt(FirebaseAnalytics.Param.VALUE, Utils.getElapsedSeconds(nanoTime.get(0)));
                        bundle.putLong("videos_count", videos.size());
                        bundle.putString("folders", TextUtils.join(",", selectedVideoFolderUris));
                        analytics.logEvent("load_videos_local_scan_v2", bundle);
                    }
                });
    }

    /**
     * Returns the video files under startFolder, recursing into subdirectories. A null, missing or
     * non-directory folder, or an unreadable listing, gives an empty list. So does a folder
     * already traversed in this scan, whether it was selected or reached under another one.
     */
    private List<Video> getFilesRecursively(File startFolder, boolean noSubOnly) {
        List<Video> videos = new ArrayList<>();
        if (startFolder != null && startFolder.exists() && startFolder.isDirectory()
                && !traversedFolderPaths.contains(startFolder.getAbsolutePath())) {
            // The path is marked before descending, so each absolute directory path is visited at
            // most once per scan.
            traversedFolderPaths.add(startFolder.getAbsolutePath());
            File[] files = startFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // The name is lowercased first, so Movie.MKV matches mkv in the lowercase
                        // extension list.
                        if (FilenameUtils
                                .isExtension(file.getName().toLowerCase(), VideoFileUtils.VIDEO_EXTENSIONS)) {

                            Bitmap videoThumbnail = null;

                            String srtFilePath = getSrtPathForVideo(file);

                            // if it returned null it means there's no subtitle for that file
                            if (srtFilePath == null || noSubOnly == false) {
                                Video video = new LocalVideo(file, srtFilePath, videoThumbnail);
                                videos.add(video);
                            }
                        }
                    } else if (file.isDirectory() &&
                            !file.getName().equals("DCIM")) {
                        // Folders named DCIM are skipped at any depth.
                        videos.addAll(getFilesRecursively(file, noSubOnly));
                    }
                }
            }
        }
        return videos;
    }

    /**
     * Returns the first existing subtitle path, or null. Extensions are tried in the order Utils
     * supplies them, and for each one the video's own folder is checked before the custom download
     * folder. With extensions srt then sub, a video /movies/a.mkv is checked as /movies/a.srt,
     * then custom/a.srt, then /movies/a.sub, then custom/a.sub, and the first hit ends the search.
     */
    @Nullable
    private String getSrtPathForVideo(File file) {
        String srtFilePath = null;
        for (String subExt : Utils.getSubExtensionsArray()) {
            String srtFilePathTest = FilenameUtils.removeExtension(file.getAbsolutePath()).concat(".").concat(subExt);
            if (new File(srtFilePathTest).exists()) {
                srtFilePath = srtFilePathTest;
                break;
            }

            // if there's no subtitle in the videos folder then check if it exists in the
            // custom download folder
            File customDownloadFolder = SubtitleDownloadApi.getCustomDownloadFolder();
            if (customDownloadFolder.exists()) {
                File customFolderSrtFile = new File(customDownloadFolder,
                        FilenameUtils.removeExtension(file.getName()).concat(".").concat(subExt)
                );
                if (customFolderSrtFile.exists()) {
                    srtFilePath = customFolderSrtFile.getAbsolutePath();
                    break;
                }
            }
        }
        return srtFilePath;
    }

    /**
     * Finds the cached entry equal to the given video and sets its subtitle path in place, so the
     * next cache-first emission of getVideos reflects it without a rescan. A video not in the
     * cache is ignored.
     */
    public void updateVideoWithSubtitlesPathInMemory(Video video, String subtitlesPath) {
        int videoIndex = memoryCacheVideos.indexOf(video);
        if (videoIndex > -1) {
            memoryCacheVideos.get(videoIndex).setSubtitlesPath(subtitlesPath);
        }
    }

    /**
     * Removes the first cached entry equal to the video, if any, until the next scan replaces the
     * list.
     */
    public void removeVideoFromMemory(Video video) {
        memoryCacheVideos.remove(video);
    }

    @Override
    public void clearMemory() {
        memoryCacheVideos.clear();
    }
}
