/*
 * Stands for a video known only by a search string: getName returns that string, so
 * Video.getSearchableFileName strips its extension and bracketed tags. File-related members either
 * throw a RuntimeException or return null. Callers must check the type before calling delete,
 * length, getThumbnail, getParentName or the subtitle-path accessors. Only the search string
 * travels through a Parcel.
 */
package com.talrotec.android.subloader.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import rx.Observable;

public class ManualSearchVideo extends Video {
    private final String searchEntry;

    public ManualSearchVideo(String searchEntry) {
        this.searchEntry = searchEntry;
    }

    @Override
    public String getName() {
        return searchEntry;
    }

    /**
     * Overridden to throw, so the base download path never reaches getSubtitlesOutputStream for
     * this type.
     */
    @Override
    public String downloadSrtNextToVideo(ZipInputStream zis, String subtitleFileExt) throws Exception {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public Bitmap getThumbnail() {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public String getSubtitlesPath() {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public void setSubtitlesPath(String subtitlesPath) {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public Observable<Void> delete() {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public long length() {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    public String getParentName() {
        throw new RuntimeException("Manual Search Video");
    }

    @Override
    protected OutputStream getSubtitlesOutputStream(String subFilePath) throws Exception {
        return new FileOutputStream(new File(subFilePath));
    }

    /**
     * Returns null rather than throwing, and getHash does the same, so these two can be queried
     * without catching an exception.
     */
    @Override
    public String getAbsolutePath() {
        return null;
    }

    @Override
    public Observable<Void> deleteSubtitleFile() {
        throw new RuntimeException("Manual Search Video");
    }

    @Nullable
    @Override
    public String getHash() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field is written here and read back by the package-private Parcel constructor.
        dest.writeString(this.searchEntry);
    }

    ManualSearchVideo(Parcel in) {
        this.searchEntry = in.readString();
    }

    public static final Parcelable.Creator<ManualSearchVideo> CREATOR = new Parcelable.Creator<ManualSearchVideo>() {
        public ManualSearchVideo createFromParcel(Parcel source) {
            return new ManualSearchVideo(source);
        }

        public ManualSearchVideo[] newArray(int size) {
            return new ManualSearchVideo[size];
        }
    };
}
