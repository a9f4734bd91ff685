/*
 * Connects a BaseListFragment's swipe-to-refresh container, recycler list, progress indicator and
 * error and empty text views to its fields. The views are taken from the view root passed in, not
 * from a window, so the fragment's own view must already exist. unbind releases all five fields
 * and the target, and a second call throws.
 */
package com.talrotec.android.subloader.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

/**
 * Binds the list, refresh, progress, error and empty views shared by every list screen.
 */
public class BaseListFragment_ViewBinding implements Unbinder {
  private BaseListFragment target;

  @UiThread
  public BaseListFragment_ViewBinding(BaseListFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    // The progress id is checked for presence only, not for a class, so its layout may use any
    // widget there.
    target.progressView = Utils.findRequiredView(source, R.id.progress, "field 'progressView'");
    target.errorView = Utils.findRequiredViewAsType(source, R.id.error, "field 'errorView'", TextView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields means a repeated unbind fails at the check above.
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.progressView = null;
    target.errorView = null;
    target.emptyView = null;
  }
}
