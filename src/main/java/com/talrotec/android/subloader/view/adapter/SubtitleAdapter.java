/*
 * Shows a growing list of subtitles as RecyclerView rows and reports taps back through an optional
 * listener. The first addSubtitles call adopts the given list as the backing list, and later calls
 * append to it and announce only the inserted range. Each bound row shows a flag icon, the full
 * language name as content description, the title, a release name and two markers. The synced
 * marker is computed against the lower-cased video file name given at construction. resetSubtitles
 * drops the list, so the next addSubtitles starts over with a full refresh.
 */
package com.talrotec.android.subloader.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.model.Subtitle;

import java.util.List;

public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder> {

    public interface OnSubtitleClickListener {
        void onSubtitleClick(Subtitle subtitle);
    }

    /**
     * Null until the first addSubtitles call and again after resetSubtitles. getItemCount treats
     * null as zero rows.
     */
    private List<Subtitle> subtitles;
    private final OnSubtitleClickListener onSubtitleClickListener;
    /**
     * Passed to Subtitle.isSynced for every row to decide whether the synced marker is visible.
     */
    private final String fileNameLowerCaseWithoutExt;

    public SubtitleAdapter(OnSubtitleClickListener onSubtitleClickListener,
                           @NonNull String fileNameLowerCaseWithoutExt) {
        this.onSubtitleClickListener = onSubtitleClickListener;
        this.fileNameLowerCaseWithoutExt = fileNameLowerCaseWithoutExt;
    }

    public void addSubtitles(List<Subtitle> subtitles) {
        if (this.subtitles == null) {
            this.subtitles = subtitles;
            notifyDataSetChanged();
        } else {
            // oldSize must be read before addAll. Example: with 20 rows held and 10 added,
            // notifyItemRangeInserted(20, 10) updates positions 20 to 29 only.
            int oldSize = this.subtitles.size();
            this.subtitles.addAll(subtitles);
            notifyItemRangeInserted(oldSize, subtitles.size());
        }
    }

    @Override
    public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_subtitle, parent, false);
        return new SubtitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubtitleViewHolder holder, int position) {

        final Subtitle subtitle = subtitles.get(position);
        holder.subtitleLang.setImageResource(
                LanguageMapping.getInstance().getFlagIconResId(subtitle.getLangIso()));
        holder.subtitleLang.setContentDescription(
                LanguageMapping.getInstance().isoToFull(subtitle.getLangIso()));
        holder.subtitleTitle.setText(subtitle.getTitle());
        holder.subtitleIsHI.setVisibility(subtitle.isHearingImpaired() ? View.VISIBLE : View.GONE);

        String releaseName = subtitle.getReleaseName();
        // TextUtils.isEmpty covers both a null and an empty release name, so in either case the
        // row falls back to the title.
        if (TextUtils.isEmpty(releaseName)) {
            releaseName = subtitle.getTitle();
        }
        holder.subtitleReleaseName.setText(releaseName);
        holder.subtitleIsSynced.setVisibility(
                subtitle.isSynced(fileNameLowerCaseWithoutExt) ? View.VISIBLE : View.GONE);

        // A new listener is set on every bind because holders are recycled. It captures this
        // position's subtitle, so a holder reused for another row reports that row's subtitle.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, taps are ignored.
                if (onSubtitleClickListener != null) {
                   onSubtitleClickListener.onSubtitleClick(subtitle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return subtitles == null ? 0 : subtitles.size();
    }

    /**
     * This only clears the list reference and sends no change notification. The next addSubtitles
     * adopts its list and calls notifyDataSetChanged.
     */
    public void resetSubtitles() {
        subtitles = null;
    }

    static class SubtitleViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.subtitle_lang)
        ImageView subtitleLang;

        @BindView(R.id.subtitle_title)
        TextView subtitleTitle;

        @BindView(R.id.subtitle_release_name)
        TextView subtitleReleaseName;

        @BindView(R.id.subtitle_hi)
        View subtitleIsHI;

        @BindView(R.id.subtitle_is_synced)
        View subtitleIsSynced;

        View root;

        SubtitleViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.root = itemView;
        }

    }

}
