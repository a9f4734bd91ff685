/*
 * Represents a video on an SMB share reached through jcifs, with the share credentials carried by
 * the SmbFile's principal. The length is supplied at construction rather than read from the share,
 * and there is never a thumbnail or hash. Subtitles are written to a file resolved against the
 * video's SmbFile, named by the last segment of the path built in Video.downloadSrtNextToVideo.
 * Both deletions run on subscription and push any failure into the stream. Parceling writes the
 * canonical path, the NtlmPasswordAuthentication, the subtitles path and the length, and the
 * private constructor reads them back in that order.
 */
package com.talrotec.android.subloader.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import rx.Observable;
import rx.exceptions.Exceptions;

public class NetworkVideo extends Video {
    private static final String TAG = "NetworkVideo";

    private final SmbFile smbFile;
    private String subtitlesPath;
    /**
     * Cached so that length() never contacts the share.
     */
    private final long length;

    public NetworkVideo(SmbFile smbFile, String subtitlesPath, long length) {
        this.smbFile = smbFile;
        this.subtitlesPath = subtitlesPath;
        this.length = length;
    }

    @Override
    public String getName() {
        return smbFile.getName();
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }

    @Override
    public String getSubtitlesPath() {
        return subtitlesPath;
    }

    @Override
    public void setSubtitlesPath(String subtitlesPath) {
        this.subtitlesPath = subtitlesPath;
    }

    @Override
    public Observable<Void> delete() {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // Exceptions.propagate rethrows checked jcifs exceptions as unchecked ones, so
                    // the subscriber receives them through onError.
                    smbFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, "Error while deleting network srt file", e);
                    throw Exceptions.propagate(e);
                }
                return null;
            }
        });
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public String getParentName() {
        String parent = smbFile.getParent();

        if (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        return parent.substring(parent.lastIndexOf("/") + 1);
    }

    @Override
    protected OutputStream getSubtitlesOutputStream(String subFilePath) throws Exception {
        // Example: a subFilePath ending in "/Movies/film.srt" gives the last segment "film.srt",
        // which is then resolved against the video's SmbFile.
        SmbFile subFile = new SmbFile(smbFile, Uri.parse(subFilePath).getLastPathSegment());

        // Creates the file only when it is absent, so an existing subtitle file is reused as the
        // write target.
        if (!subFile.exists()) {
            subFile.createNewFile();
        }
        return subFile.getOutputStream();
    }

    @Override
    public String getAbsolutePath() {
        return smbFile.getPath();
    }

    @Override
    public Observable<Void> deleteSubtitleFile() {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // subtitlesPath must be a full SMB URL. The video's principal is reused as the
                    // credentials and cast to NtlmPasswordAuthentication.
                    SmbFile srtFile = new SmbFile(subtitlesPath, (NtlmPasswordAuthentication) smbFile.getPrincipal());
                    srtFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, "Error while deleting network srt file", e);
                    throw Exceptions.propagate(e);
                }
                return null;
            }
        });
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
        dest.writeString(smbFile.getCanonicalPath());
        // The credentials travel as a Serializable so the rebuilt SmbFile can authenticate again.
        dest.writeSerializable((NtlmPasswordAuthentication) smbFile.getPrincipal());
        dest.writeString(subtitlesPath);
        dest.writeLong(length);
    }

    private NetworkVideo(Parcel in) {
        String canonicalPath = in.readString();
        NtlmPasswordAuthentication auth;
        try {
            auth = (NtlmPasswordAuthentication) in.readSerializable();
            smbFile = new SmbFile(canonicalPath, auth);
            subtitlesPath = in.readString();
            this.length = in.readLong();
        } catch (MalformedURLException e) {
            throw new RuntimeException("Couldn't read NetworkVideo from Parcel");
        }
    }

    public static final Creator<NetworkVideo> CREATOR = new Creator<NetworkVideo>() {
        public NetworkVideo createFromParcel(Parcel source) {
            return new NetworkVideo(source);
        }

        public NetworkVideo[] newArray(int size) {
            return new NetworkVideo[size];
        }
    };
}
