/*
 * Lowercase video extensions, matched against lowercased file names by both repos.
 */
package com.talrotec.android.subloader.data.videos;

public class VideoFileUtils {

    public static final String[] VIDEO_EXTENSIONS = new String[]{
            "avi", "mkv", "mp4", "wmv", "mov", "m4v", "flv"
    };
}
