/*
 * Holds the app's custom messaging permission name as a compile-time string constant.
 */
package com.talrotec.android.subloader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talrotec.android.subloader.permission.C2D_MESSAGE";
    }
}
