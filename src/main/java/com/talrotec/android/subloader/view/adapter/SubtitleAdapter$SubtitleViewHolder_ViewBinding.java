/*
 * Wires a SubtitleViewHolder to the views of one subtitle row. The constructor looks up five child
 * views of the source view by id and stores them in the holder's fields. unbind clears those
 * fields again. Every lookup is a required one, so a row layout that lacks one of the ids fails as
 * soon as the holder is bound rather than later, when a null field is first used.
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

public class SubtitleAdapter$SubtitleViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields are filled. unbind sets this to null, which marks the binding as
   * cleared.
   */
  private SubtitleAdapter.SubtitleViewHolder target;

  @UiThread
  public SubtitleAdapter$SubtitleViewHolder_ViewBinding(SubtitleAdapter.SubtitleViewHolder target,
      View source) {
    this.target = target;

    target.subtitleLang = Utils.findRequiredViewAsType(source, R.id.subtitle_lang, "field 'subtitleLang'", ImageView.class);
    target.subtitleTitle = Utils.findRequiredViewAsType(source, R.id.subtitle_title, "field 'subtitleTitle'", TextView.class);
    target.subtitleReleaseName = Utils.findRequiredViewAsType(source, R.id.subtitle_release_name, "field 'subtitleReleaseName'", TextView.class);
    // findRequiredView returns a plain View with no cast, which matches the View-typed
    // hearing-impaired and synced marker fields.
    target.subtitleIsHI = Utils.findRequiredView(source, R.id.subtitle_hi, "field 'subtitleIsHI'");
    target.subtitleIsSynced = Utils.findRequiredView(source, R.id.subtitle_is_synced, "field 'subtitleIsSynced'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SubtitleAdapter.SubtitleViewHolder target = this.target;
    // A second unbind call finds the target already null and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subtitleLang = null;
    target.subtitleTitle = null;
    target.subtitleReleaseName = null;
    target.subtitleIsHI = null;
    target.subtitleIsSynced = null;
  }
}
