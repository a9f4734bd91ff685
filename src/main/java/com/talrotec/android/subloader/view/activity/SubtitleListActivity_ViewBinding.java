/*
 * Looks up the toolbar, pager and tab views of a SubtitleListActivity and assigns them to the
 * activity's fields. Each lookup fails at once if the id is missing or the view is of another
 * class. unbind clears the fields again and can run only once.
 */
package com.talrotec.android.subloader.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

public class SubtitleListActivity_ViewBinding implements Unbinder {
  private SubtitleListActivity target;

  @UiThread
  public SubtitleListActivity_ViewBinding(SubtitleListActivity target) {
    // Without an explicit root, the search covers the whole window's decor view, so the activity's
    // layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SubtitleListActivity_ViewBinding(SubtitleListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubtitleListActivity target = this.target;
    // A second unbind fails fast instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are cleared, which marks this binding as used up.
    this.target = null;

    target.toolbar = null;
    target.viewPager = null;
    target.tabLayout = null;
  }
}
