/*
 * Lists videos sorted by name in a RecyclerView and forwards click, play and long-press events to
 * one optional listener. setVideos merges incoming videos into the held list or, when given an
 * empty list, adopts that list; it then sorts by name and refreshes every row. Each row shows the
 * thumbnail or a solid colour, a readable file size, the parent folder name, and a subtitle marker
 * when a subtitles path is set. Only LocalVideo rows get a play button. resetVideos empties the
 * list without notifying the view.
 */
package com.talrotec.android.subloader.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.model.LocalVideo;
import com.talrotec.android.subloader.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    public interface OnVideoListener {
        void onVideoClick(Video video);
        void onVideoPlay(Video video);
        void onVideoLongPressed(Video video);
    }

    /**
     * Starts as an empty list, so getItemCount and the merge in setVideos work before anything has
     * been set.
     */
    private List<Video> videos = new ArrayList<>();
    private final OnVideoListener onVideoListener;

    public VideoAdapter(OnVideoListener onVideoListener) {
        this.onVideoListener = onVideoListener;
    }

    public void setVideos(List<Video> videos) {
        // Example: with [A, C] held and [B, C] passed, C is skipped because contains finds an
        // equal video, and B is appended to give [A, C, B]; the sort then makes it [A, B, C]. An
        // empty argument replaces the held list instead.
        if (videos.isEmpty()) {
            this.videos = videos;
        } else {
            for (Video video : videos) {
                if (!this.videos.contains(video)) {
                    this.videos.add(video);
                }
            }
        }
        // Names are compared with String.compareTo, which is case-sensitive, so "Zoo" sorts before
        // "apple" because uppercase letters have lower code points.
        Collections.sort(this.videos, new Comparator<Video>() {
            @Override
            public int compare(Video v1, Video v2) {
                return v1.getName().compareTo(v2.getName());
            }
        });

        // A full refresh is used because the merge and sort can move any row.
        notifyDataSetChanged();
    }

    public void resetVideos() {
        this.videos = new ArrayList<>();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {

        final Video video = videos.get(position);

        if (video.getThumbnail() != null) {
            holder.videoThumbnail.setImageBitmap(video.getThumbnail());
        } else {
            // The colour is set explicitly so a recycled holder does not keep showing the previous
            // video's bitmap.
            holder.videoThumbnail.setImageResource(R.color.greenLight);
        }

        if (video instanceof LocalVideo) {
            holder.videoPlayBtn.setVisibility(View.VISIBLE);
            holder.videoThumbnailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onVideoListener != null) {
                        onVideoListener.onVideoPlay(video);
                    }
                }
            });
        } else {
            holder.videoPlayBtn.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled holder from holding on to the play action of
            // an earlier local video.
            holder.videoThumbnailContainer.setOnClickListener(null);
        }

        // The marker and its separator are toggled together, so the separator only shows next to
        // the marker.
        boolean hasSrt = video.getSubtitlesPath() != null;
        holder.videoHasSrt.setVisibility(hasSrt ? View.VISIBLE : View.GONE);
        holder.videoHasSrtSeparator.setVisibility(hasSrt ? View.VISIBLE : View.GONE);

        holder.videoTitle.setText(video.getName());
        // byteCountToDisplaySize rounds down to whole units; for example, 1,500,000,000 bytes is
        // shown as "1 GB".
        String size = FileUtils.byteCountToDisplaySize(video.length());
        holder.videoSize.setText(size);
        holder.videoFolder.setText(video.getParentName());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onVideoListener != null) {
                    onVideoListener.onVideoClick(video);
                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (onVideoListener != null) {
                    onVideoListener.onVideoLongPressed(video);
                    // Returning true consumes the long press, so the ordinary click does not also
                    // fire. Returning false when there is no listener leaves the press unhandled.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list can be null here if setVideos was given null while empty, but isEmpty would
        // throw first, so in practice it holds a list.
        return videos == null ? 0 : videos.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.video_thumbnail)
        ImageView videoThumbnail;

        @BindView(R.id.video_has_srt)
        TextView videoHasSrt;

        @BindView(R.id.video_has_srt_separator)
        View videoHasSrtSeparator;

        @BindView(R.id.video_title)
        TextView videoTitle;

        @BindView(R.id.video_size)
        TextView videoSize;

        @BindView(R.id.video_folder)
        TextView videoFolder;

        @BindView(R.id.video_play_btn)
        View videoPlayBtn;

        @BindView(R.id.video_thumbnail_container)
        View videoThumbnailContainer;

        View root;

        /**
         * ButterKnife.bind fills the annotated fields. root is the whole row and receives the
         * click and long-click listeners.
         */
        VideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.root = itemView;
        }

    }
}
