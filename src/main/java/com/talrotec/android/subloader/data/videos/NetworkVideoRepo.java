/*
 * Lists video files from the user's selected SMB shares and keeps the last result in memory.
 * Shares are scanned one after another on the subscribing thread, each one recursively through
 * every subdirectory. A failing share is logged, reported to Firebase and counted as empty, so the
 * remaining shares still load. The merged list replaces the in-memory cache, which only the
 * update, remove and clear methods read. getNetworkShareStatus separately probes a share for
 * reachability and write access.
 */
package com.talrotec.android.subloader.data.videos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.subtitles.SubtitleDownloadApi;
import com.talrotec.android.subloader.model.NetworkVideo;
import com.talrotec.android.subloader.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

public class NetworkVideoRepo implements VideoRepo {

    private static final String TAG = "NetworkVideoRepo";

    private static NetworkVideoRepo instance;

    private NetworkVideoRepo() {
    }

    public static NetworkVideoRepo getInstance() {
        if (instance == null) {
            instance = new NetworkVideoRepo();
        }

        return instance;
    }

    private List<Video> memoryCacheVideos = new ArrayList<>();

    @Override
    public Observable<List<Video>> getVideos(@NonNull Context context, final boolean noSubOnly) {
        List<NetworkShare> selectedNetworkShares = UserPrefs.getInstance(context).getSelectedNetworkShares();
        // With no shares selected, the result completes without emitting any list and reduce is
        // never reached.
        if (selectedNetworkShares.isEmpty()) {
            return Observable.empty();
        }

        return Observable.from(selectedNetworkShares)
                .concatMap(new Func1<NetworkShare, Observable<List<Video>>>() {
                    @Override
                    public Observable<List<Video>> call(final NetworkShare networkShare) {
                        return Observable.fromCallable(new Func0<List<Video>>() {
                            @Override
                            public List<Video> call() {
                                try {
                                    // Building the SmbFile, listing and recursion all run inside
                                    // this try, so any exception from one share turns into an
                                    // empty list for it.
                                    return getVideosFromNetworkFolder(networkShare.getSmbFile(), noSubOnly);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error while getting video from network share", e);
                                    FirebaseCrash.report(e);
                                    return new ArrayList<>();
                                }
                            }
                        });
                    }
                })
                .reduce(new Func2<List<Video>, List<Video>, List<Video>>() {
                    @Override
                    public List<Video> call(List<Video> videos, List<Video> videos2) {
                        // The first share's list collects every later one, so the result keeps
                        // share order.
                        videos.addAll(videos2);
                        return videos;
                    }
                })
                .doOnNext(new Action1<List<Video>>() {
                    @Override
                    public void call(List<Video> videos) {
                        // The cache is replaced with the merged list, which under noSubOnly holds
                        // only videos without subtitles.
                        memoryCacheVideos = videos;
                    }
                });
    }

    private List<Video> getVideosFromNetworkFolder(SmbFile networkFolder, boolean noSubOnly)
            throws SmbException {
        List<Video> videos = new ArrayList<>();

        // listFiles throws SmbException when the folder can't be listed; that exception leaves
        // this method and is caught per share in getVideos.
        SmbFile[] smbFiles = networkFolder.listFiles();
        if (smbFiles != null) {
            for (SmbFile smbFile : smbFiles) {
                if (smbFile.isFile()) {
                    if (FilenameUtils
                            .isExtension(smbFile.getName().toLowerCase(), VideoFileUtils.VIDEO_EXTENSIONS)) {

                        String srtFilePath = getSrtPathForVideo(smbFile);

                        if (srtFilePath == null || !noSubOnly) {
                            // The file length is read from the share here and stored with the
                            // video.
                            Video video = new NetworkVideo(smbFile, srtFilePath, smbFile.length());
                            videos.add(video);
                        }
                    }
                } else if (smbFile.isDirectory()) {
                    videos.addAll(getVideosFromNetworkFolder(smbFile, noSubOnly));
                }
            }
        }

        return videos;
    }

    /**
     * Returns the first subtitle path found, or null. For each extension in turn, it tries a
     * same-named file in the video's share folder and then in the local custom download folder. A
     * share hit gives the smb URL from getPath; a local hit gives an absolute local path. The
     * parent is rebuilt with the video file's own credentials, so the lookup authenticates like
     * the listing did. An exception for one extension is logged and the next extension is tried.
     */
    @Nullable
    private String getSrtPathForVideo(SmbFile smbFile) {
        String srtFilePath = null;
        for (String subExt : Utils.getSubExtensionsArray()) {
            String srtFileName = FilenameUtils.removeExtension(smbFile.getName()).concat(".").concat(subExt);
            try {
                SmbFile parent = new SmbFile(smbFile.getParent(),
                        (NtlmPasswordAuthentication) smbFile.getPrincipal());
                SmbFile srtFilePathTest = new SmbFile(parent, srtFileName);
                if (srtFilePathTest.exists()) {
                    srtFilePath = srtFilePathTest.getPath();
                    break;
                }

                // if there's no subtitle in the videos folder then check if it exists in the
                // custom download folder
                File customDownloadFolder = SubtitleDownloadApi.getCustomDownloadFolder();
                if (customDownloadFolder.exists()) {
                    File customFolderSrtFile = new File(customDownloadFolder, srtFileName);
                    if (customFolderSrtFile.exists()) {
                        srtFilePath = customFolderSrtFile.getAbsolutePath();
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while searching for srt path", e);
            }
        }

        return srtFilePath;
    }

    /**
     * Probes a share on subscription. A folder that does not exist is NOT_REACHABLE. Otherwise a
     * test.txt file is created; if it then exists it is deleted and the result is ALL_GOOD, else
     * CANT_WRITE. Any exception, including one from createNewFile, is logged with the masked share
     * description and gives NOT_REACHABLE.
     */
    public static Observable<NetworkShareStatus> getNetworkShareStatus(final NetworkShare networkShare) {
        return Observable.fromCallable(new Callable<NetworkShareStatus>() {
            @Override
            public NetworkShareStatus call() throws Exception {
                try {
                    SmbFile smbFile = networkShare.getSmbFile();

                    if (!smbFile.exists()) {
                        return NetworkShareStatus.NOT_REACHABLE;
                    } else {
                        SmbFile testFile = new SmbFile(smbFile, "test.txt");
                        testFile.createNewFile();

                        if (testFile.exists()) {
                            testFile.delete();

                            return NetworkShareStatus.ALL_GOOD;
                        }
                        else {
                            return NetworkShareStatus.CANT_WRITE;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error while testing network share " + networkShare.toString(), e);
                }

                return NetworkShareStatus.NOT_REACHABLE;
            }
        });
    }

    /**
     * Sets the subtitle path on the cached video equal to the given one; a video not in the cache
     * is ignored.
     */
    public void updateVideoWithSubtitlesPathInMemory(Video video, String subtitlesPath) {
        int videoIndex = memoryCacheVideos.indexOf(video);
        if (videoIndex > -1) {
            memoryCacheVideos.get(videoIndex).setSubtitlesPath(subtitlesPath);
        }
    }

    public void removeVideoFromMemory(Video video) {
        memoryCacheVideos.remove(video);
    }

    @Override
    public void clearMemory() {
        memoryCacheVideos.clear();
    }
}
