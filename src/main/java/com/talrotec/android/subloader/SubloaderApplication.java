/*
 * Application subclass that stores itself in a static field when constructed, so the static
 * getters can return the app instance and its Context from anywhere. Its onCreate then initializes
 * the mobile ads SDK with the app ID from resources and registers the FontAwesome icon module with
 * Iconify.
 */
package com.talrotec.android.subloader;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class SubloaderApplication extends Application {

    private static SubloaderApplication singleton = null;

    /**
     * The field is set here, when the framework constructs the application, so the getters work
     * even before onCreate runs.
     */
    public SubloaderApplication() {
        singleton = this;
    }

    @NonNull
    public static SubloaderApplication getInstance() {
        return singleton;
    }

    @NonNull
    public static Context getContext() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(getApplicationContext(), this.getString(R.string.admob_app_id));
        Iconify.with(new FontAwesomeModule());
    }

    static final String TAG = "SubLoaderLog";

}
