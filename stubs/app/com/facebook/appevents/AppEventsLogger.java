// Stand-in for Facebook's AppEventsLogger (the served SDK needs a Facebook app id that the project
// does not hold): events are dropped.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
