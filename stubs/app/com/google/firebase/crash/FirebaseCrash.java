// Stand-in for Firebase Crash Reporting, which no registry here serves: reports are dropped.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
    }
}
