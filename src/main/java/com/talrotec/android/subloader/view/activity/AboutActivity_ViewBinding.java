/*
 * Connects an About screen's views to its activity: it stores the credits text view on the
 * activity and wires four views to click handlers through debouncing listeners, keeping each
 * clicked view in a field. The binding holds the activity until unbind, which nulls the credits
 * field, detaches each listener and clears the references; a second unbind call throws.
 */
package com.talrotec.android.subloader.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View viewAboutSubtitleProvidersOs;

  private View viewAboutSubtitleProvidersSc;

  private View viewAboutTranslatorsHelp;

  private View viewAboutContactUsBtn;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    // Uses the window's decor view as the root, so each bound id must be found somewhere in the
    // activity's whole view hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw when an id is missing from the layout, so every bound view
    // must exist.
    target.credits = Utils.findRequiredViewAsType(source, R.id.credits, "field 'credits'", TextView.class);
    view = Utils.findRequiredView(source, R.id.about_subtitle_providers_os, "method 'onOsClicked'");
    viewAboutSubtitleProvidersOs = view;
    // The debouncing listener suppresses rapid repeat clicks before calling the handler on the
    // activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_subtitle_providers_sc, "method 'onScClicked'");
    viewAboutSubtitleProvidersSc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_translators_help, "method 'onHelpUsTranslateClicked'");
    viewAboutTranslatorsHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpUsTranslateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_contact_us_btn, "method 'onContactUsClicked'");
    viewAboutContactUsBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactUsClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // Clearing target right after this check makes it a guard, so a repeated unbind fails fast
    // instead of touching cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.credits = null;

    viewAboutSubtitleProvidersOs.setOnClickListener(null);
    viewAboutSubtitleProvidersOs = null;
    viewAboutSubtitleProvidersSc.setOnClickListener(null);
    viewAboutSubtitleProvidersSc = null;
    viewAboutTranslatorsHelp.setOnClickListener(null);
    viewAboutTranslatorsHelp = null;
    viewAboutContactUsBtn.setOnClickListener(null);
    viewAboutContactUsBtn = null;
  }
}
