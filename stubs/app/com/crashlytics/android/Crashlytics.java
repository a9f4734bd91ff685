// Stand-in for Crashlytics, which no registry here serves: reports are dropped.
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) {
    }
}
