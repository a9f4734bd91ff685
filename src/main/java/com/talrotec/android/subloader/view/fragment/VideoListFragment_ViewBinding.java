/*
 * Looks up VideoListFragment's two progress text views in the inflated view and assigns them to
 * its fields, after the base list bindings are set. unbind clears them again before the base
 * bindings.
 */
package com.talrotec.android.subloader.view.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

public class VideoListFragment_ViewBinding extends BaseListFragment_ViewBinding {
  private VideoListFragment target;

  @UiThread
  public VideoListFragment_ViewBinding(VideoListFragment target, View source) {
    super(target, source);
    this.target = target;

    // Throws if the view is missing or is not a TextView, naming the field in the message.
    target.progressTitle = Utils.findRequiredViewAsType(source, R.id.progress_title, "field 'progressTitle'", TextView.class);
    target.progressSubtitle = Utils.findRequiredViewAsType(source, R.id.progress_subtitle, "field 'progressSubtitle'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoListFragment target = this.target;
    // Unbinding twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressTitle = null;
    target.progressSubtitle = null;

    // The base bindings are cleared only after this class's fields.
    super.unbind();
  }
}
