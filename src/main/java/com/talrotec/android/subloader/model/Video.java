package com.talrotec.android.subloader.model;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;

/**
 * Represent a video, whether it is on the local storage
 * or on a samba share.
 */
public abstract class Video implements Parcelable {

    public abstract String getName();

    /**
     * The name of the file used for the subtitle search
     */
    public String getSearchableFileName() {
        // Example: "Movie.Name.2010.[720p].mkv" becomes "Movie.Name.2010.[720p]" and then
        // "Movie.Name.2010.".
        String fileName = getName();
        fileName = FilenameUtils.removeExtension(fileName);
        fileName = removeFileNamePatterns(fileName);

        return fileName;
    }

    /**
     * Downloads the subtitle Zip content, just write it to a new file
     * next to the video one.
     *
     * @param zis               SrtZipInputStream
     * @param subtitleFileExt   subtitle file ext (e.g. srt)
     * @return the absolute path of the subtitle file created
     * @throws Exception If anything occurs
     */
    public String downloadSrtNextToVideo(ZipInputStream zis, String subtitleFileExt) throws Exception {
        // Example: "/sdcard/Movies/film.mkv" with "srt" gives "/sdcard/Movies/film.srt". For local
        // videos an existing file at that path is overwritten.
        final String subFilePath = FilenameUtils.removeExtension(getAbsolutePath()).concat(".").concat(subtitleFileExt);
        OutputStream outputStream = getSubtitlesOutputStream(subFilePath);
        try {
            IOUtils.copy(zis, outputStream);
        } finally {
            // Both streams are closed even when the copy fails. Close errors are swallowed so that
            // any copy exception is the one thrown.
            try {
                zis.close();
            } catch (Exception ignored) {
            }
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }
        return subFilePath;
    }

    /**
     * Remove the bracketed tags from the file name.
     */
    private String removeFileNamePatterns(String fileName) {
        // The match is greedy and runs from the first "[" to the last "]". For example, "a [x] b
        // [y] c" becomes "a  c".
        final String[] removablePatterns = {
                "\\[.*\\]" // [RELEASES], [XViD], [720p], [div3]...
        };
        for (String pattern : removablePatterns) {
            fileName = fileName.replaceAll(pattern, "");
        }
        return fileName;
    }

    public abstract Bitmap getThumbnail();

    public abstract String getSubtitlesPath();

    public abstract void setSubtitlesPath(String subtitlesPath);

    /**
     * Delete the video.
     *
     * @return a stream which will execute the delete when subscribed to
     */
    public abstract Observable<Void> delete();

    public abstract long length();

    public abstract String getParentName();

    /**
     * Get the outputStream used to the download the subtitles
     *
     * @param subFilePath the path of the subtitle file created
     * @return the outputStream used to the download the subtitles
     * @throws Exception if anything goes wrong
     */
    protected abstract OutputStream getSubtitlesOutputStream(String subFilePath) throws Exception;

    public abstract String getAbsolutePath();

    public abstract Observable<Void> deleteSubtitleFile();

    /**
     * Implementations may read the whole file, so call this off the main thread. Null means no
     * hash is available.
     */
    @Nullable
    @WorkerThread
    public abstract String getHash();
}
