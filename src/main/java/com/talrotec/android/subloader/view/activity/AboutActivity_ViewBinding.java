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

  private View view2131230730;

  private View view2131230731;

  private View view2131230736;

  private View view2131230727;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    target.credits = Utils.findRequiredViewAsType(source, R.id.credits, "field 'credits'", TextView.class);
    view = Utils.findRequiredView(source, R.id.about_subtitle_providers_os, "method 'onOsClicked'");
    view2131230730 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_subtitle_providers_sc, "method 'onScClicked'");
    view2131230731 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_translators_help, "method 'onHelpUsTranslateClicked'");
    view2131230736 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpUsTranslateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_contact_us_btn, "method 'onContactUsClicked'");
    view2131230727 = view;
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.credits = null;

    view2131230730.setOnClickListener(null);
    view2131230730 = null;
    view2131230731.setOnClickListener(null);
    view2131230731 = null;
    view2131230736.setOnClickListener(null);
    view2131230736 = null;
    view2131230727.setOnClickListener(null);
    view2131230727 = null;
  }
}
