/*
 * Wires SettingsActivity's annotated fields and click methods to views from its layout, and undoes
 * that wiring in unbind. The constructor looks up each required view by id, casts it to the
 * field's type, and sets a debouncing click listener that calls the matching activity method. The
 * views that carry listeners are kept in fields so that unbind can reach them later. unbind nulls
 * the target reference and the activity's view fields and removes each listener, and it may run
 * only once.
 */
package com.talrotec.android.subloader.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talrotec.android.subloader.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  /**
   * These views hold click listeners and are kept only so that unbind can remove them.
   */
  private View viewSettingsLanguagesSelectedContainer;

  private View viewSettingsVideoFoldersAdd;

  private View viewSettingsNetworkSharesAdd;

  private View viewSettingsLanguages;

  private View viewSettingsPreferences;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // With no root given, views are looked up from the activity window's decor view, which holds
    // the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has a
    // different type. The quoted text names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.selectedFoldersContainer = Utils.findRequiredViewAsType(source, R.id.settings_video_folders_selected, "field 'selectedFoldersContainer'", LinearLayout.class);
    target.selectedNetworkSharesContainer = Utils.findRequiredViewAsType(source, R.id.settings_network_shares_selected, "field 'selectedNetworkSharesContainer'", LinearLayout.class);
    // This view is both a field and a click target, so it is found once, then cast for the field
    // and also given the listener.
    view = Utils.findRequiredView(source, R.id.settings_languages_selected_container, "field 'selectedLanguagesContainer' and method 'onLanguagesSelectedContainerClick'");
    target.selectedLanguagesContainer = Utils.castView(view, R.id.settings_languages_selected_container, "field 'selectedLanguagesContainer'", LinearLayout.class);
    viewSettingsLanguagesSelectedContainer = view;
    // DebouncingOnClickListener drops a second click that follows too quickly, so a double tap
    // triggers the activity method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguagesSelectedContainerClick();
      }
    });
    target.noSubOnlyPref = Utils.findRequiredViewAsType(source, R.id.settings_no_sub_only, "field 'noSubOnlyPref'", SwitchCompat.class);
    view = Utils.findRequiredView(source, R.id.settings_video_folders_add, "method 'onVideoFoldersAddClick'");
    viewSettingsVideoFoldersAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoFoldersAddClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_network_shares_add, "method 'onNetworkSharesAddClick'");
    viewSettingsNetworkSharesAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNetworkSharesAddClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_languages, "method 'onLanguagesClick'");
    viewSettingsLanguages = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguagesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_preferences, "method 'onPreferencesClick'");
    viewSettingsPreferences = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreferencesClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.selectedFoldersContainer = null;
    target.selectedNetworkSharesContainer = null;
    target.selectedLanguagesContainer = null;
    target.noSubOnlyPref = null;

    // Removing the listeners stops these views from holding references back to the activity.
    viewSettingsLanguagesSelectedContainer.setOnClickListener(null);
    viewSettingsLanguagesSelectedContainer = null;
    viewSettingsVideoFoldersAdd.setOnClickListener(null);
    viewSettingsVideoFoldersAdd = null;
    viewSettingsNetworkSharesAdd.setOnClickListener(null);
    viewSettingsNetworkSharesAdd = null;
    viewSettingsLanguages.setOnClickListener(null);
    viewSettingsLanguages = null;
    viewSettingsPreferences.setOnClickListener(null);
    viewSettingsPreferences = null;
  }
}
