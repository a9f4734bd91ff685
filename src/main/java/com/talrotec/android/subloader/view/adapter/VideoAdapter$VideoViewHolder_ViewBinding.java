/*
 * Wires a VideoViewHolder to the eight child views of one video row. The constructor finds each
 * view by id in the source view and assigns it to the holder, casting to ImageView or TextView
 * where the field needs it. unbind nulls the same fields. Lookups are required, so a missing id
 * fails when the holder is created.
 */
package com.talrotec.android.subloader.view.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

public class VideoAdapter$VideoViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. unbind nulls this reference, and a later unbind call then throws.
   */
  private VideoAdapter.VideoViewHolder target;

  @UiThread
  public VideoAdapter$VideoViewHolder_ViewBinding(VideoAdapter.VideoViewHolder target,
      View source) {
    this.target = target;

    target.videoThumbnail = Utils.findRequiredViewAsType(source, R.id.video_thumbnail, "field 'videoThumbnail'", ImageView.class);
    target.videoHasSrt = Utils.findRequiredViewAsType(source, R.id.video_has_srt, "field 'videoHasSrt'", TextView.class);
    target.videoHasSrtSeparator = Utils.findRequiredView(source, R.id.video_has_srt_separator, "field 'videoHasSrtSeparator'");
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", TextView.class);
    target.videoSize = Utils.findRequiredViewAsType(source, R.id.video_size, "field 'videoSize'", TextView.class);
    target.videoFolder = Utils.findRequiredViewAsType(source, R.id.video_folder, "field 'videoFolder'", TextView.class);
    // The play button and thumbnail container are fetched without a type, because only their
    // visibility and click listeners are used.
    target.videoPlayBtn = Utils.findRequiredView(source, R.id.video_play_btn, "field 'videoPlayBtn'");
    target.videoThumbnailContainer = Utils.findRequiredView(source, R.id.video_thumbnail_container, "field 'videoThumbnailContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoAdapter.VideoViewHolder target = this.target;
    // Guards against a second unbind: the target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the holder stop referencing its row's views once it is unbound.
    target.videoThumbnail = null;
    target.videoHasSrt = null;
    target.videoHasSrtSeparator = null;
    target.videoTitle = null;
    target.videoSize = null;
    target.videoFolder = null;
    target.videoPlayBtn = null;
    target.videoThumbnailContainer = null;
  }
}
