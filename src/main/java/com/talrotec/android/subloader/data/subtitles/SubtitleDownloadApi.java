/*
 * Downloads a zipped subtitle over HTTP, writes the first archive entry with a supported subtitle
 * extension to disk, and emits the written path through an RxJava Observable. The file goes next
 * to the video through the video model. It goes instead into a "subloader" folder under the public
 * Downloads directory for manual-search videos, or when writing next to the video throws. On
 * success, both video repositories record the path in memory and the elapsed seconds are logged to
 * Firebase Analytics.
 */
package com.talrotec.android.subloader.data.subtitles;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.videos.LocalVideoRepo;
import com.talrotec.android.subloader.data.videos.NetworkVideoRepo;
import com.talrotec.android.subloader.model.ManualSearchVideo;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;

public class SubtitleDownloadApi {

    private static final String TAG = SubtitleDownloadApi.class.getSimpleName();
    private static final String DOWNLOADS_SUBFOLDER = "subloader";

    private static SubtitleDownloadApi instance;

    private SubtitleDownloadApi() {
    }

    public static SubtitleDownloadApi getInstance() {
        if (instance == null) {
            instance = new SubtitleDownloadApi();
        }
        return instance;
    }

    public Observable<String> downloadSubtitle(final Context context, final Subtitle subtitle, final Video video) {
        // A one-slot holder shared by the two callbacks below. doOnSubscribe stores the start time
        // and doOnNext reads index 0, since anonymous classes can only capture effectively final
        // locals.
        final List<Long> nanoTime = new ArrayList<>(1);

        // fromCallable delays the request and extraction until subscription, and any exception
        // thrown inside is delivered as onError.
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                OkHttpClient client = new OkHttpClient();
                String downloadUrl = subtitle.getUrlDownload();
                Request request = new Request.Builder()
                        .url(downloadUrl)
                        .build();
                Response response = client.newCall(request).execute();
                // The body is read as a zip stream, and closing it in the finally block also
                // closes the buffered body stream it wraps.
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(response.body().byteStream()));
                ZipEntry ze;
                String subtitlesPath = null;
                String[] extensions = Utils.getSubExtensionsArray();

                try {
                    // Entries are scanned in archive order and the loop breaks at the first
                    // supported extension. For example, "readme.nfo" is skipped and "Movie.srt" is
                    // taken, and later subtitle entries are ignored.
                    while ((ze = zis.getNextEntry()) != null) {
                        // The extension without the dot, e.g. "srt" for "Movie.EN.srt", is reused
                        // to name the fallback file.
                        String subtitleFileExt = FilenameUtils.getExtension(ze.getName());
                        if (FilenameUtils.isExtension(ze.getName(), extensions)) {
                            try {
                                if (video instanceof ManualSearchVideo) {
                                    // keep only the file name so the entry cannot escape the download folder
                                    subtitlesPath = downloadInCustomFolder(zis, FilenameUtils.getName(ze.getName()));
                                } else {
                                    // Both writers read the current entry's bytes from zis, which
                                    // stops at the entry boundary.
                                    subtitlesPath = video.downloadSrtNextToVideo(zis, subtitleFileExt);
                                }
                            } catch (Exception e) {
                                // The SRT file next to video could not be written (read-only filesystem for instance)
                                // Let's write it in a custom sub directory
                                String srtFileName = FilenameUtils.removeExtension(video.getName()).concat(".").concat(subtitleFileExt);
                                // The fallback name joins the video's base name with the entry's
                                // extension, e.g. video "Show.S01E02.mkv" and entry "x.srt" give
                                // "Show.S01E02.srt".
                                subtitlesPath = downloadInCustomFolder(zis, srtFileName);
                            }
                            break;
                        }
                    }
                } finally {
                    zis.close();
                }
                // Null means no entry matched, including an empty archive, and the error message
                // carries the download URL.
                if (subtitlesPath == null) {
                    throw Exceptions.propagate(new RuntimeException(String.format(Locale.US, "Couldn't find subtitle file in zip %s", downloadUrl)));
                }
                return subtitlesPath;
            }
        })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The start time in nanoseconds, later turned into elapsed seconds by
                        // Utils.getElapsedSeconds.
                        nanoTime.add(System.nanoTime());
                    }
                })
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String subtitlesPath) {
                        // Inform local video repository of this new subtitle
                        LocalVideoRepo.getInstance().updateVideoWithSubtitlesPathInMemory(video, subtitlesPath);
                        // Both repositories are updated unconditionally, whichever one the video
                        // came from.
                        NetworkVideoRepo.getInstance().updateVideoWithSubtitlesPathInMemory(video, subtitlesPath);

                        // report download
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        params.putInt("value", Utils.getElapsedSeconds(nanoTime.get(0)));
                        // The event name ends with the lowercased concrete subtitle class, e.g. an
                        // OSSubtitle gives "download_subtitle_v2_ossubtitle".
                        firebaseAnalytics.logEvent("download_subtitle_v2_" + subtitle.getClass().getSimpleName().toLowerCase(), params);
                    }
                });
    }

    /**
     * Creates the folder on first use. A failed mkdirs is reported to Firebase Crash and thrown as
     * a RuntimeException. An existing file of the same name is overwritten, and the absolute path
     * is returned.
     */
    @NonNull
    private String downloadInCustomFolder(ZipInputStream zis, String srtFileName) throws IOException {
        File subfolderInDownloadsFolder = getCustomDownloadFolder();

        if (!subfolderInDownloadsFolder.exists()) {
            // mkdirs creates the Downloads folder too when it is missing.
            boolean subfolderInDownloadsFolderCreated = subfolderInDownloadsFolder.mkdirs();
            if (!subfolderInDownloadsFolderCreated) {
                String errorDownloadsMsg = String.format(Locale.US, "Unable to create subfolder in Downloads: %s", subfolderInDownloadsFolder.getAbsolutePath());
                FirebaseCrash.report(new Exception(errorDownloadsMsg));
                throw Exceptions.propagate(new RuntimeException(errorDownloadsMsg));
            }
        }

        File srtFileInCustomFolder = new File(subfolderInDownloadsFolder, srtFileName);
        FileOutputStream outputStream = new FileOutputStream(srtFileInCustomFolder);
        try {
            // Copies until the current entry ends, leaving zis open for the caller to close.
            IOUtils.copy(zis, outputStream);
        } finally {
            outputStream.close();
        }
        return srtFileInCustomFolder.getAbsolutePath();
    }

    /**
     * Only builds the path and creates nothing, so downloadInCustomFolder creates the folder when
     * it is missing.
     */
    @NonNull
    public static File getCustomDownloadFolder() {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File subfolderInDownloadsFolder = new File(downloadsFolder, DOWNLOADS_SUBFOLDER);

        return subfolderInDownloadsFolder;
    }
}
