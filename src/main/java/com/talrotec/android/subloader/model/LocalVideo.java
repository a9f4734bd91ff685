/*
 * Wraps a video file on device storage: name, size, parent folder name and absolute path all come
 * from the File, and subtitles are written through a FileOutputStream at the path that
 * Video.downloadSrtNextToVideo builds from getAbsolutePath. The subtitles path is the only mutable
 * field and can be set by the constructor, the setter or a Parcel. Both deletions are deferred and
 * run only when the returned Observable is subscribed. Parceling keeps the file path and the
 * subtitles path but not the thumbnail.
 */
package com.talrotec.android.subloader.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.talrotec.android.subloader.data.videos.Hasher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;

public class LocalVideo extends Video {
    private static final String TAG = "Video";

    private final File file;
    /**
     * Never written to a Parcel, so an instance rebuilt through CREATOR always has a null
     * thumbnail.
     */
    private final transient Bitmap thumbnail;
    /**
     * May be null. It must be non-null before deleteSubtitleFile is subscribed, because new
     * File(null) throws NullPointerException.
     */
    private String subtitlesPath;

    public LocalVideo(File file, @Nullable String subtitlesPath, Bitmap thumbnail) {
        this.file = file;
        this.subtitlesPath = subtitlesPath;
        this.thumbnail = thumbnail;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    @Override
    public long length() {
        // Read from the file system on each call, so it reflects the current size; File.length
        // returns 0 for a missing file.
        return file.length();
    }

    @Override
    public Observable<Void> delete() {
        // Nothing is deleted until subscription, and a false result from File.delete reaches the
        // subscriber as onError.
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!file.delete()) {
                    throw new RuntimeException("Couldn't local srt file");
                }
                return null;
            }
        });
    }

    @Override
    public String getParentName() {
        return file.getParentFile().getName();
    }

    @Override
    @NonNull
    protected FileOutputStream getSubtitlesOutputStream(String subFilePath) throws Exception {
        // Opens the file for writing and truncates any existing content.
        // Video.downloadSrtNextToVideo closes this stream after copying.
        return new FileOutputStream(new File(subFilePath));
    }

    @Nullable
    @Override
    public String getSubtitlesPath() {
        return subtitlesPath;
    }

    @Override
    public void setSubtitlesPath(String subtitlesPath) {
        this.subtitlesPath = subtitlesPath;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public Observable<Void> deleteSubtitleFile() {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Deletes whatever file subtitlesPath names when subscribed. A false result, for
                // example when the file is already gone, becomes an error in the stream.
                if (!new File(subtitlesPath).delete()) {
                    throw new RuntimeException("Couldn't local srt file");
                }
                return null;
            }
        });
    }

    @Nullable
    @WorkerThread
    @Override
    public String getHash() {
        String hash = null;
        // An empty or missing file yields a null hash instead of reaching Hasher, because
        // File.length is 0 in both cases.
        if (file.length() != 0 && file.exists()) {
            try {
                hash = Hasher.computeHash(new FileInputStream(file), file.length());
            } catch (IOException e) {
                // An IOException is logged rather than rethrown, so callers see null just as they
                // would for an empty file.
                Log.e(TAG, "Error while computing the has of the video", e);
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalVideo videoEx = (LocalVideo) o;

        // Identity is the absolute file path alone, so two instances with different subtitle paths
        // or thumbnails compare equal.
        if (file != null) {
            return file.getAbsolutePath().equals(videoEx.file.getAbsolutePath());
        } else
            return videoEx.file == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is file path, then subtitles path, and the Parcel constructor reads them
        // back in that same order.
        dest.writeString(file.getAbsolutePath());
        dest.writeString(subtitlesPath);
    }

    private LocalVideo(Parcel in) {
        final String absolutePath = in.readString();
        file = new File(absolutePath);
        subtitlesPath = in.readString();
        //thumbnail is transient
        this.thumbnail = null;
    }

    /**
     * Parcelable requires this static field to rebuild instances from a Parcel.
     */
    public static final Creator<LocalVideo> CREATOR = new Creator<LocalVideo>() {
        public LocalVideo createFromParcel(Parcel source) {
            return new LocalVideo(source);
        }

        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };
}
